package com.sellero.health

import android.app.Activity
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.evmero.protocol.VPOperateManager
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.google.firebase.messaging.FcmBroadcastProcessor
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import example.updates.UpdateServer
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.time.Duration
import java.util.Collections
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

/**
 * The example host: plays React Native's part (the JS side) for the app under Robolectric.
 *   mvn -q test -Dtest=ExampleHost -Dcalls=examples/app.calls
 * A call file holds one call a line, `Module.method(<JSON arguments>)`, and prints one JSON line a
 * call (`resolve` or `reject` with code and message) after a line for each event emitted meanwhile.
 * `#modules` prints the modules by JS name with their constants, `#wait <ms>` lets that much time
 * pass and prints the events, `#timeout <ms>` sets how long a call may wait to settle (180000 at
 * first; a call still pending then prints `timeout`, and its result line when it settles later);
 * other lines starting with # are comments. The host runs the app's own screens and services as they
 * start, closes the screens that finish (handing their results back), and prints each toast, screen
 * started (another app's by its action, data and type) and screen finished. The user has granted
 * the app's permissions and switched Bluetooth on.
 * The user's, the device's and other apps' part: `#back` presses back on the top screen,
 * `#page Bridge.method(<JSON arguments>)` calls the top screen's WebView bridge as its page's script
 * would, `#wechat <JSON>` starts WXEntryActivity as WeChat does with its answer to a mini program
 * launch (the JSON sets the response's fields), `#location <lat> <lng> <accuracy m> [<after ms>]` has
 * the GPS report that fix (at once or that much later),
 * `#phone-battery <level> <scale> <charging|discharging|full|not-charging>` has the phone report its
 * battery ([phoneBattery]), `#push <event> <json>` delivers a push as Firebase would (see [push]),
 * `#pick <path>` has the user pick that file in the next picker the app opens ([PickedMedia]),
 * `#allow-installs` has the user allow this app to install packages on the unknown-sources page; the
 * geocoder answers from a places file ([PlacesGeocoder]).
 * `${name}` in a line is the system property `name`. The app is signed by the update key.
 * Tests use [start], [call], [back], [page], [wechat], [locate], [phoneBattery], [pick] and [push] directly.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  @Test
  fun run() {
    val modules = start()
    File(System.getProperty("calls")).forEachLine { text ->
      val line = Regex("""\$\{([\w.]+)}""").replace(text) { System.getProperty(it.groupValues[1]) ?: it.value }
      when {
        line == "#modules" -> println(JSONObject().put("modules", JSONObject(modules.mapValues { constants(it.value) })))
        line.startsWith("#wait ") -> {
          idle(line.removePrefix("#wait ").trim().toLong()) { false }
          drainEvents().forEach(::println)
        }
        line.startsWith("#timeout ") -> timeout = line.removePrefix("#timeout ").trim().toLong()
        line.startsWith("#location ") -> line.removePrefix("#location ").trim().split(Regex("\\s+")).map(String::toDouble)
            .let { locate(it[0], it[1], it[2].toFloat(), it.getOrElse(3) { 0.0 }.toLong()) }
        line.startsWith("#phone-battery ") -> line.removePrefix("#phone-battery ").trim().split(Regex("\\s+"))
            .let { (level, scale, status) -> phoneBattery(level.toInt(), scale.toInt(), BATTERY_STATUS.getValue(status)) }
        line == "#allow-installs" -> shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(true)
        line.startsWith("#pick ") -> pick(File(line.removePrefix("#pick ").trim()))
        line == "#back" -> back().forEach(::println)
        line.startsWith("#page ") -> page(line.removePrefix("#page ")).forEach(::println)
        line.startsWith("#wechat ") -> wechat(line.removePrefix("#wechat ")).forEach(::println)
        line.startsWith("#push ") -> line.removePrefix("#push ").trim().split(" ", limit = 2).let { (event, payload) -> push(event, payload) }
        line.isBlank() || line.startsWith("#") -> Unit
        else -> call(modules, line, timeout).run { events.forEach(::println); println(result) }
      }
    }
  }

  /** What one call printed: its result line, and the event lines seen since the last call. */
  class Output(val result: String, val events: List<String>)

  companion object {
    private const val STEP_MS = 10L
    private var timeout = 180_000L
    private val events = Collections.synchronizedList(mutableListOf<String>())

    /** The resumed MainActivity, after [start]. */
    lateinit var activity: ActivityController<MainActivity>

    /**
     * Starts the app as Android would (Robolectric has made MainApplication), creates every module
     * of the React host's packages once, starts MainActivity, and returns the modules by JS name.
     */
    @JvmStatic
    fun start(): Map<String, ReactContextBaseJavaModule> {
      val app = RuntimeEnvironment.getApplication()
      shadowOf(app).grantPermissions(
          *app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
      BluetoothAdapter.getDefaultAdapter().enable()
      // The app is signed by the key that signs the update server's packages (stubs/example/updates).
      val signer = Signature(UpdateServer.keys(File("target/update-server"), "update").getCertificate("update").encoded)
      shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
        signatures = arrayOf(signer)
        signingInfo = SigningInfo().also { shadowOf(it).setSignatures(signatures) }
      }
      // The bands in range carry their names (a remote device under Robolectric has none of its own).
      val bands = VPOperateManager.getInstance().bandState("inRange") as? JSONArray ?: JSONArray()
      for (i in 0 until bands.length()) bands.getJSONObject(i).run {
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(getString("mac"))).setName(getString("name"))
      }
      val host = (app as ReactApplication).reactNativeHost
      val context = host.reactApplicationContext
      events.clear()
      services.clear()
      toasts = 0
      context.addDeviceEventListener { name, data ->
        events += JSONObject().put("event", name).put("data", json(data)).toString()
      }
      val modules = host.packages.flatMap { it.createNativeModules(context) }
      activity = Robolectric.buildActivity(MainActivity::class.java).setup()
      screens.clear()
      screens += activity to -1
      return modules.associateBy { it.name }.also {
        check(it.size == modules.size) { "two modules share a name" }
      }
    }

    /**
     * Runs one call line on [modules]; lets the main looper and its clock run until the promise
     * settles or [timeoutMs] of that clock pass.
     */
    @JvmStatic
    fun call(modules: Map<String, ReactContextBaseJavaModule>, line: String, timeoutMs: Long = 180_000): Output {
      val (name, method, json) = parse(line)
      val module = requireNotNull(modules[name]) { "no module $name" }
      val args = JSONArray("[$json]")
      val target = module.javaClass.declaredMethods.single {
        it.name == method && it.isAnnotationPresent(ReactMethod::class.java) &&
            it.parameterTypes.count { type -> type != Promise::class.java } == args.length()
      }
      val settled = AtomicReference<JSONObject>()
      var late = false // the call has printed its timeout: its result prints as an event when it comes
      val header = { JSONObject().put("call", "$name.$method") }
      val settle = { result: JSONObject ->
        synchronized(settled) { if (settled.compareAndSet(null, result) && late) events += result.toString() }
      }
      val promise = object : Promise {
        override fun resolve(value: Any?) = settle(header().put("resolve", json(value)))

        override fun reject(code: String, message: String?, throwable: Throwable?) =
          settle(header().put("reject", JSONObject().put("code", code).put("message", message)))
      }
      val params = target.parameterTypes.mapIndexed { i, type ->
        if (type == Promise::class.java) promise else arg(args.get(i), type)
      }
      target.isAccessible = true
      val returned = try {
        target.invoke(module, *params.toTypedArray())
      } catch (e: InvocationTargetException) {
        throw e.cause!!
      }
      if (Promise::class.java in target.parameterTypes) {
        idle(timeoutMs) { settled.get() != null }
      } else {
        idle(0) { true }
        settled.set(header().put("return", json(returned)))
      }
      runServices()
      runScreens()
      val result = synchronized(settled) { late = true; settled.get() } ?: header().put("timeout", timeoutMs)
      return Output(result.toString(), drainEvents())
    }

    private val services = mutableMapOf<Class<*>, ServiceController<out Service>>()

    /** Runs the services the app started since the last call, as Android would, and ends those it stopped. */
    @Suppress("UNCHECKED_CAST")
    private fun runServices() {
      val app = shadowOf(RuntimeEnvironment.getApplication())
      while (true) {
        val intent = app.nextStartedService ?: break
        val type = Class.forName(intent.component!!.className) as Class<Service>
        services.getOrPut(type) { Robolectric.buildService(type, intent).create() }.withIntent(intent).startCommand(0, 1)
      }
      while (true) {
        val intent = app.nextStoppedService ?: break
        services.remove(Class.forName(intent.component!!.className))?.destroy()
      }
      idle(0) { true }
    }

    /**
     * The device's GPS reports a fix at [lat], [lng] within [accuracy] m, [afterMs] from now: it
     * becomes the last known location and reaches the listeners.
     */
    @JvmStatic
    fun locate(lat: Double, lng: Double, accuracy: Float, afterMs: Long = 0) {
      val manager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java))
      Handler(Looper.getMainLooper()).postDelayed({
        manager.simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
          it.latitude = lat
          it.longitude = lng
          it.accuracy = accuracy
          it.time = System.currentTimeMillis()
          it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
      }, afterMs)
    }

    /** The `#phone-battery` statuses as [BatteryManager] gives them. */
    private val BATTERY_STATUS = mapOf("charging" to BatteryManager.BATTERY_STATUS_CHARGING,
        "discharging" to BatteryManager.BATTERY_STATUS_DISCHARGING, "full" to BatteryManager.BATTERY_STATUS_FULL,
        "not-charging" to BatteryManager.BATTERY_STATUS_NOT_CHARGING)

    /**
     * The phone reports its battery as the system does: a sticky [Intent.ACTION_BATTERY_CHANGED]
     * with [level] of [scale] and [status] (a `BatteryManager.BATTERY_STATUS_` value).
     */
    @JvmStatic
    fun phoneBattery(level: Int, scale: Int, status: Int) {
      RuntimeEnvironment.getApplication().sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
          .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale)
          .putExtra(BatteryManager.EXTRA_STATUS, status))
      idle(0) { true }
    }

    /** The user picks [file] in the next picker the app opens; the picker answers with its content URI. */
    @JvmStatic
    fun pick(file: File) {
      Robolectric.setupContentProvider(PickedMedia::class.java, "media").file = file
      val main = shadowOf(activity.get())
      val handler = Handler(Looper.getMainLooper())
      handler.post(object : Runnable {
        override fun run() {
          val picker = main.peekNextStartedActivityForResult()?.intent
          if (picker?.action != MediaStore.ACTION_PICK_IMAGES && picker?.action != Intent.ACTION_PICK) {
            handler.postDelayed(this, STEP_MS)
            return
          }
          main.nextStartedActivityForResult
          main.receiveResult(picker, Activity.RESULT_OK, Intent().setData(PickedMedia.URI).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        }
      })
    }

    /** The app's screens, bottom first, each with the request code it was started for (-1: none). */
    private val screens = mutableListOf<Pair<ActivityController<out Activity>, Int>>()

    /**
     * Closes the top screens that finished, handing each one's result to the screen below if it
     * was started for one, and runs the app's own screens started since, as Android would.
     */
    private fun runScreens() {
      while (true) {
        idle(0) { true }
        val top = screens.lastOrNull()
        if (top != null && top.first.get().isFinishing) {
          screens.removeAt(screens.lastIndex)
          val (screen, requestCode) = top
          val closed = shadowOf(screen.pause().get())
          events += JSONObject().put("finished", screen.get().javaClass.name).toString()
          screens.lastOrNull()?.first?.apply {
            if (requestCode >= 0) shadowOf(get()).receiveResult(screen.intent, closed.resultCode, closed.resultIntent)
            resume()
          }
          screen.stop().destroy()
          continue
        }
        val started = shadowOf(activity.get())
        val next = started.peekNextStartedActivityForResult() ?: break
        started.nextStartedActivityForResult
        started.nextStartedActivity
        val component = next.intent.component?.takeIf { it.packageName == RuntimeEnvironment.getApplication().packageName }
        if (component == null) { // another app's screen, as the system would show it
          events += JSONObject().put("started", JSONObject().put("action", next.intent.action).put("data", next.intent.dataString)
            .put("type", next.intent.type).put("package", next.intent.`package`)).toString()
          continue
        }
        top?.first?.pause()
        screens += Robolectric.buildActivity(Class.forName(component.className).asSubclass(Activity::class.java), next.intent).setup() to next.requestCode
        events += JSONObject().put("started", component.className).toString()
      }
    }

    /** The user presses back on the top screen. */
    @JvmStatic
    fun back(): List<String> {
      screens.last().first.get().onBackPressed()
      runScreens()
      return drainEvents()
    }

    /** The top screen's page calls its WebView's bridge, `Bridge.method(<JSON arguments>)`. */
    @JvmStatic
    fun page(line: String): List<String> {
      val (name, method, json) = parse(line)
      fun views(view: View): Sequence<View> =
        sequenceOf(view) + (0 until ((view as? ViewGroup)?.childCount ?: 0)).asSequence().flatMap { views((view as ViewGroup).getChildAt(it)) }
      val bridge = views(screens.last().first.get().window.decorView).filterIsInstance<WebView>()
        .firstNotNullOf { shadowOf(it).getJavascriptInterface(name) }
      val args = JSONArray("[$json]")
      val target = bridge.javaClass.declaredMethods.single {
        it.name == method && it.isAnnotationPresent(JavascriptInterface::class.java) && it.parameterCount == args.length()
      }
      target.isAccessible = true
      target.invoke(bridge, *target.parameterTypes.mapIndexed { i, type -> arg(args.get(i), type) }.toTypedArray())
      runScreens()
      return drainEvents()
    }

    /**
     * WeChat answers the app's mini program launch: it starts the app's WXEntryActivity through the
     * WeChat SDK's message channel with a launch response whose fields [resp] sets (errCode, extMsg...).
     */
    @JvmStatic
    fun wechat(resp: String): List<String> {
      val app = RuntimeEnvironment.getApplication()
      val fields = JSONObject(resp)
      val answer = WXLaunchMiniProgram.Resp().apply {
        fields.keys().forEach { key -> javaClass.getField(key).let { it.set(this, arg(fields.get(key), it.type)) } }
      }
      val weChat = object : ContextWrapper(app) {
        override fun getPackageName() = "com.tencent.mm"
      }
      MMessageActV2.send(weChat, MMessageActV2.Args().apply {
        targetPkgName = app.packageName
        content = "weixin://sendresp?appid=WECHAT_APP_ID_PLACEHOLDER"
        bundle = Bundle().also {
          answer.toBundle(it)
          it.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
        }
      })
      runScreens()
      return drainEvents()
    }

    private var toasts = 0

    /** The events since the last drain, after them a line for each toast shown since. */
    private fun drainEvents(): List<String> {
      val shown = shadowOf(RuntimeEnvironment.getApplication()).shownToasts
      shown.drop(toasts).forEach { events += JSONObject().put("toast", ReflectionHelpers.getField<String>(Shadow.extract(it), "text")).toString() }
      toasts = shown.size
      return synchronized(events) { events.toList().also { events.clear() } }
    }

    private fun parse(line: String) =
      requireNotNull(Regex("""(\w+)\.(\w+)\((.*)\)""").matchEntire(line.trim())) { line }.destructured

    /**
     * Delivers a push as Firebase would: a high-priority message whose data holds `event` and
     * `payload` goes through Firebase's broadcast processor to the app's messaging service, which
     * handles it and stops.
     */
    @JvmStatic
    fun push(event: String, payload: String) {
      val message = Intent("com.google.android.c2dm.intent.RECEIVE").addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
          .putExtra("event", event).putExtra("payload", payload)
      val started = FcmBroadcastProcessor(RuntimeEnvironment.getApplication()).process(message)
      idle(timeout) { started.isComplete }
      runServices()
      val service = services.remove(WristFCMService::class.java)!!
      idle(timeout) { shadowOf(service.get()).isStoppedBySelf }
      service.destroy()
    }

    /** Runs the main looper, moving its clock on in small steps, until [done] or [ms] pass. */
    @JvmStatic
    fun idle(ms: Long, done: () -> Boolean) {
      val looper = shadowOf(Looper.getMainLooper())
      looper.idle()
      var left = ms
      while (!done() && left > 0) {
        Thread.sleep(1) // lets the app's own threads move on too
        looper.idleFor(Duration.ofMillis(STEP_MS))
        left -= STEP_MS
      }
    }

    private fun constants(module: ReactContextBaseJavaModule) = JSONObject(module.constants ?: emptyMap<String, Any>())

    private fun json(value: Any?): Any? = when (value) {
      is ReadableMap -> JSONObject(value.toHashMap() as Map<*, *>)
      is ReadableArray -> JSONArray(value.toArrayList())
      else -> JSONObject.wrap(value) ?: value.toString()
    }

    /** A JSON argument as the parameter's type. */
    @Suppress("UNCHECKED_CAST")
    private fun arg(value: Any, type: Class<*>): Any? = when {
      value == JSONObject.NULL -> null
      type == ReadableMap::class.java -> Arguments.makeNativeMap(plain(value) as Map<String, *>)
      type == ReadableArray::class.java -> Arguments.fromList(plain(value) as List<*>)
      type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> (value as Number).toInt()
      type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> (value as Number).toDouble()
      else -> value
    }

    private fun plain(value: Any): Any? = when (value) {
      is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
      is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
      JSONObject.NULL -> null
      else -> value
    }
  }
}
