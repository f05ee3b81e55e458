package com.sellero.health

import android.content.pm.PackageManager
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import com.evmero.protocol.VPOperateManager
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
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

/**
 * The example host: plays React Native's part (the JS side) for the app under Robolectric.
 *   mvn -q test -Dtest=ExampleHost -Dcalls=examples/app.calls
 * A call file holds one call a line, `Module.method(<JSON arguments>)`, and prints one JSON line a
 * call (`resolve` or `reject` with code and message) after a line for each event emitted meanwhile.
 * `#modules` prints the modules by JS name with their constants, `#wait <ms>` lets that much time
 * pass and prints the events, `#timeout <ms>` sets how long a call may wait to settle (180000 at
 * first); other lines starting with # are comments. The user has granted the app's permissions and
 * switched Bluetooth on.
 * Tests use [start] and [call] directly.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  @Test
  fun run() {
    val modules = start()
    File(System.getProperty("calls")).forEachLine { line ->
      when {
        line == "#modules" -> println(JSONObject().put("modules", JSONObject(modules.mapValues { constants(it.value) })))
        line.startsWith("#wait ") -> {
          idle(line.removePrefix("#wait ").trim().toLong()) { false }
          drainEvents().forEach(::println)
        }
        line.startsWith("#timeout ") -> timeout = line.removePrefix("#timeout ").trim().toLong()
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
      // The bands in range carry their names (a remote device under Robolectric has none of its own).
      val bands = VPOperateManager.getInstance().bandState("inRange") as? JSONArray ?: JSONArray()
      for (i in 0 until bands.length()) bands.getJSONObject(i).run {
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(getString("mac"))).setName(getString("name"))
      }
      val host = (app as ReactApplication).reactNativeHost
      val context = host.reactApplicationContext
      events.clear()
      services.clear()
      context.addDeviceEventListener { name, data ->
        events += JSONObject().put("event", name).put("data", json(data)).toString()
      }
      val modules = host.packages.flatMap { it.createNativeModules(context) }
      activity = Robolectric.buildActivity(MainActivity::class.java).setup()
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
      val (name, method, json) = requireNotNull(Regex("""(\w+)\.(\w+)\((.*)\)""").matchEntire(line.trim())) { line }.destructured
      val module = requireNotNull(modules[name]) { "no module $name" }
      val args = JSONArray("[$json]")
      val target = module.javaClass.declaredMethods.single {
        it.name == method && it.isAnnotationPresent(ReactMethod::class.java) &&
            it.parameterTypes.count { type -> type != Promise::class.java } == args.length()
      }
      val settled = AtomicReference<JSONObject>()
      val header = { JSONObject().put("call", "$name.$method") }
      val promise = object : Promise {
        override fun resolve(value: Any?) {
          settled.compareAndSet(null, header().put("resolve", json(value)))
        }

        override fun reject(code: String, message: String?, throwable: Throwable?) {
          settled.compareAndSet(null, header().put("reject", JSONObject().put("code", code).put("message", message)))
        }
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
      val result = settled.get() ?: header().put("timeout", timeoutMs)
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

    private fun drainEvents(): List<String> = synchronized(events) { events.toList().also { events.clear() } }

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
