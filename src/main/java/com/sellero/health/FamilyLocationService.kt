package com.sellero.health

import android.Manifest
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.LocationManager
import android.os.IBinder
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

// Foreground location service that keeps family background location running for the consenting owner.
class FamilyLocationService : Service() {

    class Session(val owner: String, var token: String, val refreshToken: String)

    companion object {
        private const val CONSENT = "family_location_consent_v1"
        private const val CHANNEL = "family_location"
        private const val CHECK = "com.g20.health.FAMILY_LOCATION_CHECK"

        @Volatile var currentSession: Session? = null
        @Volatile var isForegroundStarted = false
            private set
        // Whether the app is on screen; kept by FamilyLocationModule.
        @Volatile var isForeground = false
        @Volatile var checkResult = ""
        @Volatile var lastPollMillis = 0L
        @Volatile var lastRequestMillis = 0L
        @Volatile var lastReportMillis = 0L
        @Volatile var lastSelfCheckMillis = 0L
        val statusText: String
            get() = if (isForegroundStarted) "后台定位运行中" else "后台定位未运行"

        fun isConsentGiven(context: Context, owner: String): Boolean {
            val prefs = context.getSharedPreferences(CONSENT, Context.MODE_PRIVATE)
            return prefs.getBoolean("enabled", false) && prefs.getString("owner", null) == owner
        }

        fun revokeConsent(context: Context) {
            context.getSharedPreferences(CONSENT, Context.MODE_PRIVATE).edit().clear().commit()
            context.stopService(Intent(context, FamilyLocationService::class.java))
        }

        // Precise location granted, and notifications (with this service's channel) not blocked.
        fun isLocationReady(context: Context): Boolean {
            val notifications = NotificationManagerCompat.from(context)
            return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED &&
                notifications.areNotificationsEnabled() &&
                notifications.getNotificationChannel(CHANNEL)?.importance != NotificationManager.IMPORTANCE_NONE
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val session = currentSession
        if (session == null || !isConsentGiven(this, session.owner)) {
            stopSelf()
            return START_NOT_STICKY
        }
        startForegroundNotice(1, CHANNEL, android.R.drawable.ic_menu_mylocation, "后台定位", "家人可查看你的位置", ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        isForegroundStarted = true
        if (intent?.action == CHECK) {
            val location = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            checkResult = when {
                !isLocationReady(this) -> "缺少精确位置或通知权限"
                !LocationManagerCompat.isLocationEnabled(location) -> "定位服务已关闭"
                else -> "正常"
            }
            lastSelfCheckMillis = System.currentTimeMillis()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        isForegroundStarted = false
        super.onDestroy()
    }
}
