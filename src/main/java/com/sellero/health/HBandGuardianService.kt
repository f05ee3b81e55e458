package com.sellero.health

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

// Foreground connected-device service that keeps the consented band connected while the app is in the
// background, and reports the battery block to the app's server.
class HBandGuardianService : Service() {

    companion object {
        private const val PREFS = "hband_guardian"
        private const val CHANNEL = "hband_guardian"
        private const val CHECK_MS = 15 * 60_000L
    }

    private val handler = Handler(Looper.getMainLooper())
    private val check = Runnable { keepConnected() }
    private lateinit var band: HBandModule
    private val prefs by lazy { getSharedPreferences(PREFS, MODE_PRIVATE) }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        band = HBandModule(ReactApplicationContext(applicationContext))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A restart without an intent carries on with what the last start stored.
        intent?.extras?.let { extras ->
            prefs.edit()
                .putString("owner", extras.getString("owner"))
                .putString("model", extras.getString("model"))
                .putString("mac", extras.getString("mac"))
                .putString("token", extras.getString("token"))
                .putString("api", extras.getString("api"))
                .putBoolean("et650_auto_heart", extras.getBoolean("et650_auto_heart"))
                .commit()
        }
        if (prefs.getString("token", "").isNullOrBlank()) {
            stopSelf()
            return START_NOT_STICKY
        }
        startForegroundNotice(2, CHANNEL, android.R.drawable.stat_sys_data_bluetooth, "手表守护", "保持手表连接", ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        handler.removeCallbacks(check)
        keepConnected()
        return START_STICKY
    }

    /** Connects the band when it is not connected, then reports; checks again every 15 minutes. */
    private fun keepConnected() {
        val mac = prefs.getString("mac", "").orEmpty()
        band.getConnectionState(mac, answer { connected ->
            if (connected == true) {
                report(mac)
            } else {
                band.connect(mac, prefs.getString("model", "").orEmpty(), null, answer { device ->
                    if (device != null && prefs.getBoolean("et650_auto_heart", false)) {
                        band.enableAutomaticHeartRate(answer {})
                    }
                    report(mac)
                })
            }
        })
        handler.postDelayed(check, CHECK_MS)
    }

    /** Reads the band's battery, then posts the battery block to the server with the token. */
    private fun report(mac: String) {
        val api = prefs.getString("api", "").orEmpty()
        val token = prefs.getString("token", "").orEmpty()
        band.readBattery(answer {
            band.getFamilyStatus(mac, answer { status ->
                val body = (status as? String ?: return@answer).toByteArray()
                thread {
                    try {
                        val connection = URL(api).openConnection() as HttpURLConnection
                        connection.requestMethod = "POST"
                        connection.doOutput = true
                        connection.setRequestProperty("Authorization", "Bearer $token")
                        connection.setRequestProperty("Content-Type", "application/json")
                        connection.outputStream.use { it.write(body) }
                        Log.i("HBandGuardianService", "battery report: HTTP ${connection.responseCode}")
                        connection.disconnect()
                    } catch (e: Exception) {
                        Log.w("HBandGuardianService", "battery report failed", e)
                    }
                }
            })
        })
    }

    /** A promise for the module's calls: [then] gets the resolved value, or null when rejected. */
    private fun answer(then: (Any?) -> Unit) = object : Promise {
        override fun resolve(value: Any?) = then(value)

        override fun reject(code: String, message: String?, throwable: Throwable?) = then(null)
    }

    override fun onDestroy() {
        handler.removeCallbacks(check)
        super.onDestroy()
    }
}
