/*
 * Declares the methods JavaScript can call on the Ble module, left abstract for NativeBleModule to
 * implement. Those with a trailing Promise answer asynchronously through it; the others return
 * nothing to JavaScript. Numbers come across the bridge as Double, so addresses, quantities,
 * values and function codes are typed Double here and left to the implementation to convert.
 */
package com.lantaren.ble

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.turbomodule.core.interfaces.TurboModule

/**
 * The Ble module's spec, as React Native's codegen makes it from the app's JavaScript spec.
 */
abstract class NativeBleSpec(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext),
  TurboModule {

  override fun getName(): String = NAME

  @ReactMethod abstract fun requestPermissions(promise: Promise)

  @ReactMethod abstract fun getBluetoothStatus(promise: Promise)

  @ReactMethod abstract fun startScanning()

  @ReactMethod abstract fun stopScanning()

  @ReactMethod abstract fun getDiscoveredDevices(promise: Promise)

  @ReactMethod abstract fun connectToDevice(deviceId: String, connectionType: String, promise: Promise)

  @ReactMethod abstract fun disconnect()

  @ReactMethod abstract fun getConnectedDeviceId(promise: Promise)

  @ReactMethod abstract fun getConnectedConnectionType(promise: Promise)

  @ReactMethod abstract fun setModbusSlaveAddress(address: Double)

  @ReactMethod abstract fun readModbusRegisters(startRegister: Double, quantity: Double, promise: Promise)

  @ReactMethod abstract fun writeModbusRegister(registerAddress: Double, value: Double, promise: Promise)

  @ReactMethod abstract fun sendModbusUserFunction(functionCode: Double, payloadHex: String, promise: Promise)

  companion object {
    // Returned by getName and used as the package's registration key, so JavaScript finds the
    // module as Ble.
    const val NAME = "Ble"
  }
}
