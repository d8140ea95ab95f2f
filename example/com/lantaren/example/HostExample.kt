/*
 * Drives the React Native modules from a plain list of calls inside Robolectric. It switches on
 * emulated Bluetooth, resumes a React context with a PermissionHostActivity, and keys every module
 * that FileOpenerPackage and NativeBlePackage list by its name. Each line of the calls file
 * becomes a module, a method and JSON arguments, which are converted to bridge types and invoked
 * by reflection. After each call the main looper runs for a second, a MelissaStandIn advertises
 * once, and every activity that the call started is printed.
 */
package com.lantaren.example

import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.lantaren.PermissionHostActivity
import com.lantaren.RecordingPromise
import com.lantaren.ble.NativeBlePackage
import com.lantaren.file.FileOpenerPackage
import com.lantaren.runLooper
import com.lantaren.stubs.MelissaStandIn
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The example: does React Native's part for the modules and relays the calls in the file named by
 * -Dcalls, one a line: `Module.method` and a JSON array of arguments. Not a test: the README starts it
 * by name, and the test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
  private val app = RuntimeEnvironment.getApplication()

  @Test
  fun relayCalls() {
    val calls = File(requireNotNull(System.getProperty("calls")) { "name a file of calls with -Dcalls=FILE" })
    // Without the BLE feature and an enabled adapter the Ble module reports unsupported or off, so
    // both are set before any call.
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
    shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
    val melissa = MelissaStandIn()

    val context = BridgeReactContext(app)
    // Permission requests go to this resumed activity, whose allow stays true, so they are all
    // granted.
    context.onHostResume(Robolectric.buildActivity(PermissionHostActivity::class.java).setup().get())
    val modules = listOf(FileOpenerPackage(), NativeBlePackage()).flatMap { pkg ->
      pkg.getReactModuleInfoProvider().getReactModuleInfos().keys.map { it to pkg.getModule(it, context)!! }
    }.toMap()

    for (line in calls.readLines().filter { it.isNotBlank() }) {
      // A line with no space gets the empty array, so Ble.startScanning alone is a valid line; a
      // name without a dot throws when it is split below.
      val (name, json) = line.trim().split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "[]" } }
      println("> $name $json")
      val (moduleName, methodName) = name.split('.', limit = 2)
      val args = JSONArray(json).let { array -> List(array.length()) { argument(array.get(it)) } }
      println("  " + relay(modules.getValue(moduleName), methodName, args))
      runLooper(1_000)
      melissa.advertise()
      runLooper(10)
      // nextStartedActivity gives null once none are left, which ends the sequence.
      generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("  started ${describe(it)}") }
    }
  }

  /**
   * Methods whose last parameter is a Promise get a RecordingPromise appended and are awaited; one
   * still unsettled after a minute of looper time prints as pending.
   */
  private fun relay(module: NativeModule, methodName: String, args: List<Any>): String {
    val method = module.javaClass.methods.first { it.name == methodName }
    if (method.parameterTypes.lastOrNull() != Promise::class.java) {
      method.invoke(module, *args.toTypedArray())
      return "returned"
    }
    val promise = RecordingPromise()
    method.invoke(module, *args.toTypedArray(), promise)
    return promise.await().takeIf { it.settled }?.toString() ?: "pending"
  }

  /** Strings, with the app's folders filled in as the host hands them to JavaScript; numbers as Double. */
  private fun argument(value: Any): Any = when (value) {
    is String -> value.replace("\$FILES", app.filesDir.path).replace("\$CACHE", app.cacheDir.path)
    is Number -> value.toDouble()
    is JSONArray -> JavaOnlyArray.from(List(value.length()) { argument(value.get(it)) })
    else -> value
  }

  private fun describe(intent: Intent): String {
    @Suppress("DEPRECATION")
    val inner = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return intent.toString()
    @Suppress("DEPRECATION")
    val stream = inner.getParcelableExtra<android.os.Parcelable>(Intent.EXTRA_STREAM)
      ?: inner.getParcelableArrayListExtra<android.os.Parcelable>(Intent.EXTRA_STREAM)
    return "chooser for ${inner.action} ${inner.data ?: stream ?: ""} ${inner.type}"
  }
}
