/*
 * Exercises NativeBleModule against a MelissaStandIn at ADDRESS: scanning, connecting over BLE and
 * SPP, tearing links down and the Modbus calls. Before each test the permissions are granted, the
 * BLE feature is on and the adapter enabled. connected connects, checks that the promise resolved
 * true and sets slave address 1, which the device answers; unansweredRead sets address 9 so its
 * read stays pending, which lets the tests watch it be rejected.
 */
package com.lantaren.ble

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanSettings
import android.content.pm.PackageManager
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.ReadableArray
import com.lantaren.RecordingPromise
import com.lantaren.call
import com.lantaren.ble.NativeBlePackageTest.Companion.ADDRESS
import com.lantaren.ble.NativeBlePackageTest.Companion.PERMISSIONS
import com.lantaren.runLooper
import com.lantaren.stubs.MelissaStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Ble module's jobs with the Melissa stand-in in range. */
@RunWith(RobolectricTestRunner::class)
class MelissaJobsTest {
  private val app = RuntimeEnvironment.getApplication()
  private val context = BridgeReactContext(app)
  private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
  private lateinit var melissa: MelissaStandIn

  @Before
  fun bluetoothOnAndAllowed() {
    shadowOf(app).grantPermissions(*PERMISSIONS)
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
    shadowOf(adapter).setEnabled(true)
    melissa = MelissaStandIn(ADDRESS)
  }

  private fun newModule() = NativeBlePackage().getModule("Ble", context) as NativeBleModule

  private fun connected(type: String) = newModule().also { ble ->
    assertEquals("resolved true", call { ble.connectToDevice(ADDRESS, type, it) }.toString())
    ble.setModbusSlaveAddress(1.0)
  }

  /** A read for another slave address, which the stand-in leaves unanswered. */
  private fun unansweredRead(ble: NativeBleModule) = RecordingPromise().also {
    ble.setModbusSlaveAddress(9.0)
    ble.readModbusRegisters(0.0, 1.0, it)
    runLooper(10)
  }

  @Test
  fun scanningListsMelissaDevicesUntilItStops() {
    val ble = newModule()
    ble.startScanning()
    // Lets the scan start, so advertise finds its callback.
    runLooper(10)
    melissa.advertise(rssi = -60)
    // A second device that differs in address and name; the single result below shows it is left
    // out.
    MelissaStandIn("C0:FF:EE:00:00:07", name = "Thermo 7").advertise()
    runLooper(10)

    val devices = call(ble::getDiscoveredDevices).value as ReadableArray
    assertEquals(1, devices.size())
    val device = devices.getMap(0)!!
    assertEquals(ADDRESS, device.getString("deviceId"))
    assertEquals("Melissa 0042", device.getString("name"))
    assertEquals(-60.0, device.getDouble("rssi"), 0.0)
    assertEquals("ble", device.getString("connectionType"))
    assertEquals(ADDRESS, device.getString("mac"))

    // Copied before stopScanning so a result can still reach them afterwards; the unchanged -60
    // shows that results after a stop are ignored.
    val scans = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList()
    ble.stopScanning()
    runLooper(10)
    scans.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, melissa.scanResult(rssi = -30)) }
    val after = call(ble::getDiscoveredDevices).value as ReadableArray
    assertEquals(-60.0, after.getMap(0)!!.getDouble("rssi"), 0.0)
  }

  @Test
  fun connectsOverBle() {
    val ble = connected("ble")
    assertEquals(ADDRESS, call(ble::getConnectedDeviceId).value)
    assertEquals("ble", call(ble::getConnectedConnectionType).value)
  }

  @Test
  fun connectsOverSppAndFallsBackOnceWhenTheFirstLinkFails() {
    val ble = connected("spp")
    assertEquals("spp", call(ble::getConnectedConnectionType).value)
    ble.disconnect()

    // RFCOMM connects fail from here on, so the second spp request resolves only by falling back
    // to BLE.
    melissa.refuseRfcomm()
    val fallback = connected("spp")
    assertEquals("ble", call(fallback::getConnectedConnectionType).value)
  }

  @Test
  fun disconnectInvalidateAndADroppedLinkTearTheLinkDown() {
    val ble = connected("ble")
    val pending = unansweredRead(ble)
    ble.disconnect()
    assertEquals("E_MODBUS", pending.await().code)
    assertNull(call(ble::getConnectedDeviceId).value)

    val invalidated = connected("ble")
    invalidated.invalidate()
    runLooper(10)
    assertNull(call(invalidated::getConnectedDeviceId).value)

    val dropped = connected("ble")
    val waiting = unansweredRead(dropped)
    // The device ends the GATT link itself, and the waiting read is rejected with a disconnect
    // message.
    melissa.dropLink()
    assertEquals("rejected E_MODBUS: Device disconnected", waiting.await().toString())
    assertNull(call(dropped::getConnectedDeviceId).value)
  }

  @Test
  fun readModbusRegistersOverEachLink() {
    for (type in listOf("ble", "spp")) {
      val ble = connected(type)
      // The expected frame is 01 03, byte count 08, registers 0 to 3 from the default table of 100
      // + index as 0064 to 0067, then the CRC.
      assertEquals(
        "resolved 01030800640065006600675DEC",
        call { ble.readModbusRegisters(0.0, 4.0, it) }.toString(),
      )
      ble.disconnect()
    }
  }

  @Test
  fun writeModbusRegisterStoresTheValue() {
    val ble = connected("ble")
    // A write is answered by echoing the request: slave 01, function 06, register 0005, value
    // 04D2, which is 1234, then the CRC.
    assertEquals("resolved 0106000504D21B56", call { ble.writeModbusRegister(5.0, 1234.0, it) }.toString())
    assertEquals(1234, melissa.registers[5])
  }

  @Test
  fun userFunctionResolvesTheAnswerAfterTheEchoOverEachLink() {
    for (type in listOf("ble", "spp")) {
      val ble = connected(type)
      // Function 65 is 0x41; the device echoes the request and then sends exception C1 01, and the
      // promise resolves with that second frame, not the echo.
      assertEquals("resolved 01C101B050", call { ble.sendModbusUserFunction(65.0, "02ABCD", it) }.toString())
      ble.disconnect()
    }
  }

  @Test
  fun oneRequestAtATimeAndUnansweredRequestsTimeOut() {
    val ble = connected("ble")
    val first = unansweredRead(ble)
    // A second request while one is pending rejects at once, and the first fails when the module's
    // timeout runs out on the looper clock.
    assertEquals("E_MODBUS", call { ble.readModbusRegisters(0.0, 1.0, it) }.code)
    assertEquals("rejected E_MODBUS: Modbus response timed out", first.await().toString())
  }
}
