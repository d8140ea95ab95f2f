/*
 * Covers the Ble module's work that needs no remote device: package registration, status
 * reporting, permission requests and the rejections of connects and Modbus calls with no link.
 * Each test starts with nothing granted and the adapter off, and turns on one thing at a time to
 * watch the answer change. ADDRESS and PERMISSIONS are shared with MelissaJobsTest.
 */
package com.lantaren.ble

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import com.facebook.react.bridge.BridgeReactContext
import com.lantaren.PermissionHostActivity
import com.lantaren.call
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Ble module's jobs that need no remote device. */
@RunWith(RobolectricTestRunner::class)
class NativeBlePackageTest {
  private val app = RuntimeEnvironment.getApplication()
  private val context = BridgeReactContext(app)
  private val ble = NativeBlePackage().getModule("Ble", context) as NativeBleModule
  private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter

  private fun grantBluetooth() = shadowOf(app).grantPermissions(*PERMISSIONS)

  @Test
  fun packageCreatesTheBleModuleByNameAndListsIt() {
    assertNull(NativeBlePackage().getModule("FileOpener", context))
    val infos = NativeBlePackage().getReactModuleInfoProvider().getReactModuleInfos()
    assertEquals(setOf("Ble"), infos.keys)
    assertEquals(NativeBleModule::class.java.name, infos.getValue("Ble").className)
    assertEquals("Ble", ble.name)
  }

  @Test
  fun bluetoothStatusNamesWhatIsMissing() {
    // The checks run in this order: no BLE feature gives unsupported, missing permissions give
    // unauthorized, then the adapter gives off or on.
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false)
    assertEquals("unsupported", call(ble::getBluetoothStatus).value)
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
    assertEquals("unauthorized", call(ble::getBluetoothStatus).value)
    grantBluetooth()
    assertEquals("off", call(ble::getBluetoothStatus).value)
    shadowOf(adapter).setEnabled(true)
    assertEquals("on", call(ble::getBluetoothStatus).value)
  }

  @Test
  fun requestPermissionsAsksTheActivityForWhatIsMissing() {
    // With no resumed activity there is no one to ask, so the request rejects with E_PERMISSION.
    assertEquals("E_PERMISSION", call(ble::requestPermissions).code)

    val activity = Robolectric.buildActivity(PermissionHostActivity::class.java).setup().get()
    context.onHostResume(activity)
    activity.allow = false
    assertEquals(false, call(ble::requestPermissions).value)
    activity.allow = true
    assertEquals(true, call(ble::requestPermissions).value)
    assertTrue(PERMISSIONS.all { app.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED })

    // Once everything is granted nothing is missing, so it resolves true even with no activity.
    context.onHostPause()
    assertEquals(true, call(ble::requestPermissions).value)
  }

  @Test
  fun connectToDeviceRejectsWhatCannotConnect() {
    // A blank id rejects with E_CONNECT before permissions are looked at; with them granted but
    // the adapter off, it is E_BLUETOOTH.
    assertEquals("E_CONNECT", call { ble.connectToDevice(" ", "ble", it) }.code)
    assertEquals("E_PERMISSION", call { ble.connectToDevice(ADDRESS, "ble", it) }.code)
    grantBluetooth()
    assertEquals("E_BLUETOOTH", call { ble.connectToDevice(ADDRESS, "ble", it) }.code)
  }

  @Test
  fun modbusCallsRejectBadQuantitiesAndAMissingLink() {
    // Both 0 and 126 registers reject; the write has sound arguments and rejects only because
    // nothing is connected.
    assertEquals("E_MODBUS", call { ble.readModbusRegisters(0.0, 0.0, it) }.code)
    assertEquals("E_MODBUS", call { ble.readModbusRegisters(0.0, 126.0, it) }.code)
    assertEquals("E_MODBUS", call { ble.writeModbusRegister(0.0, 1.0, it) }.code)
  }

  companion object {
    const val ADDRESS = "C0:FF:EE:00:00:42"
    val PERMISSIONS = arrayOf(
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.BLUETOOTH_SCAN,
      Manifest.permission.BLUETOOTH_CONNECT,
    )
  }
}
