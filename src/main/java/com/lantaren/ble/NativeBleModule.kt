/*
 * Exposes a React Native Bluetooth module that finds devices by BLE scanning and classic discovery
 * at the same time, connects over either a GATT link to the Nordic UART service or an RFCOMM SPP
 * socket, and sends Modbus RTU frames over that link. Scan results pass through rememberDevice,
 * which builds the list returned to JavaScript and caches BluetoothDevice objects that later
 * connects reuse. A connect keeps one pending Promise and picks a preferred link and a fallback
 * link; when the preferred link fails, failCurrentLink switches to the fallback once before
 * rejecting. connectGeneration stamps delayed retries and timeouts so that stale ones do nothing.
 * Bluetooth callbacks and SPP worker threads post their results to the main thread, where one
 * Modbus request at a time is tracked until a full response frame, an error or the timeout ends
 * it.
 */
package com.lantaren.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Implements PermissionListener so that the result of the runtime permission request started in
 * requestPermissions comes back to onRequestPermissionsResult on this object.
 */
@ReactModule(name = NativeBleSpec.NAME)
class NativeBleModule(reactContext: ReactApplicationContext) :
  NativeBleSpec(reactContext),
  PermissionListener {

  /**
   * One entry of the list given to JavaScript. A BLE sighting is never downgraded to spp by a
   * later classic discovery result for the same address.
   */
  private data class DiscoveredDevice(
    val deviceId: String,
    val name: String,
    val rssi: Int,
    val connectionType: String
  )

  /**
   * Main-looper handler for delayed connect steps, timeouts and incoming data.
   * clearConnectionState removes every callback and message on it, so anything posted here is
   * dropped on teardown.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * This map is keyed by the address as reported; scannedDevices and devicesWithNus use the
   * uppercase address.
   */
  private val discoveredDevices = ConcurrentHashMap<String, DiscoveredDevice>()
  /**
   * BluetoothDevice objects seen while scanning, keyed by uppercase address.
   * resolveBluetoothDevice checks this map before asking the adapter.
   */
  private val scannedDevices = ConcurrentHashMap<String, BluetoothDevice>()
  /**
   * Uppercase addresses whose advertisement listed the NUS service UUID. Entries are only added,
   * and preferredLinkAtConnect picks BLE for them when no earlier link has succeeded.
   */
  private val devicesWithNus = ConcurrentHashMap.newKeySet<String>()
  /** Last link type that connected successfully, per address; preferred on reconnect. */
  private val lastSuccessfulLink = ConcurrentHashMap<String, String>()
  /**
   * The as? cast leaves this null when the system service is missing, and then every adapter check
   * below treats Bluetooth as unavailable.
   */
  private val bluetoothManager =
    reactContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
  /**
   * Read again on each access instead of being cached.
   */
  private val bluetoothAdapter: BluetoothAdapter?
    get() = bluetoothManager?.adapter

  /**
   * Checked by every scan callback and by the discovery receiver, so results that arrive after
   * stopScanningInternal clears it are ignored.
   */
  @Volatile private var isScanning = false
  @Volatile private var isDiscoveryReceiverRegistered = false

  @Volatile private var isBondReceiverRegistered = false
  /**
   * Set when the bond receiver sees BOND_BONDING during the current connect; reset by
   * connectToDevice and clearConnectionState.
   */
  @Volatile private var connectSawBonding = false

  /**
   * The one GATT client this module follows. onConnectionStateChange closes and ignores callbacks
   * from any other client object while this is set.
   */
  @Volatile private var bluetoothGatt: BluetoothGatt? = null
  @Volatile private var writeCharacteristic: BluetoothGattCharacteristic? = null
  @Volatile private var notifyCharacteristic: BluetoothGattCharacteristic? = null
  /**
   * Stops a second discoverServices call: onMtuChanged and the MTU fallback timer both check it
   * before starting discovery.
   */
  @Volatile private var servicesDiscovered = false
  /**
   * The default ATT MTU is used until a negotiation succeeds.
   */
  @Volatile private var negotiatedMtu: Int = GATT_DEFAULT_MTU
  @Volatile private var sppSocket: BluetoothSocket? = null
  /**
   * Holds the socket while connect() runs on the worker thread. Closing it aborts that connect,
   * and the worker compares against it to learn whether it was cancelled or replaced.
   */
  @Volatile private var sppConnectingSocket: BluetoothSocket? = null
  @Volatile private var sppOutput: java.io.OutputStream? = null
  private var sppReaderThread: Thread? = null
  @Volatile private var connectedDeviceId: String? = null
  @Volatile private var connectedConnectionType: String? = null
  /**
   * The other link type, tried once if the preferred link fails. It is cleared when the fallback
   * starts, when pairing is cancelled, and on teardown.
   */
  @Volatile private var linkFallbackType: String? = null
  /**
   * Incremented for each new connect and each fallback. Delayed retries and timeouts capture it
   * and do nothing once it has changed.
   */
  @Volatile private var connectGeneration = 0
  /**
   * GATT reconnect attempts for the current connect. failConnectCancelled raises it to the maximum
   * so that shouldRetryGattConnect refuses any further retry.
   */
  @Volatile private var connectRetries = 0
  private var pendingConnectAddress: String? = null
  /**
   * Non-null while a connect is pending. Many paths check it to decide between retrying, falling
   * back, and tearing the link down.
   */
  private var connectPromise: Promise? = null
  private var permissionPromise: Promise? = null
  /**
   * Non-null while a Modbus request is outstanding. Its presence is the busy flag checked by
   * sendModbusFrame and handleModbusBytes.
   */
  private var modbusSuccess: ((ByteArray) -> Unit)? = null
  private var modbusError: ((String) -> Unit)? = null
  private var modbusTimeout: Runnable? = null
  /**
   * The request frame being sent. GATT writes it in chunks starting at modbusWriteOffset, and
   * handleModbusBytes compares incoming frames with it to drop echoes.
   */
  private var modbusWriteFrame: ByteArray? = null
  private var modbusWriteOffset = 0
  /**
   * Chosen for each request from the characteristic properties. When true, chunks are paced by a 1
   * ms timer instead of by onCharacteristicWrite.
   */
  private var writeWithoutResponse = false

  @Volatile private var connectTimeoutRunnable: Runnable? = null
  /**
   * Bytes received for the current request. Access is synchronized because GATT read callbacks
   * call handleModbusBytes directly on their own thread.
   */
  private val modbusBuffer = mutableListOf<Byte>()
  /**
   * clearConnectionState resets this to the same default value.
   */
  @Volatile private var modbusSlaveAddress: Byte = 0xF8.toByte()

  /**
   * Results from the unfiltered BLE scan. Each fresh result is added to the list and checked for
   * the NUS service UUID.
   */
  private val scanCallback = object : ScanCallback() {
    override fun onScanResult(callbackType: Int, result: ScanResult) {
      if (!isScanning || !isFreshScanResult(result)) return
      rememberDevice(result.device, result.rssi, result.scanRecord?.deviceName, CONNECTION_BLE)
      noteNusAdvertisement(result.device, result.scanRecord)
    }

    override fun onBatchScanResults(results: MutableList<ScanResult>) {
      if (!isScanning) return
      for (result in results) {
        if (!isFreshScanResult(result)) continue
        rememberDevice(result.device, result.rssi, result.scanRecord?.deviceName, CONNECTION_BLE)
        noteNusAdvertisement(result.device, result.scanRecord)
      }
    }

    // Only logged. isScanning stays true, so classic discovery results keep arriving.
    override fun onScanFailed(errorCode: Int) {
      Log.w(TAG, "BLE scan failed: $errorCode")
    }
  }

  /**
   * Adds devices from classic discovery ACTION_FOUND broadcasts to the list as spp entries.
   */
  private val discoveryReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      if (!isScanning || intent.action != BluetoothDevice.ACTION_FOUND) return
      val device = extraBluetoothDevice(intent) ?: return
      // EXTRA_RSSI is a short extra; 0 is recorded when the intent lacks it.
      val rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, 0).toInt()
      rememberDevice(device, rssi, device.name, CONNECTION_SPP)
    }
  }

  /**
   * Watches bond state changes so that a pairing dialog the user cancels ends the pending connect
   * instead of waiting for the timeout.
   */
  private val bondReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      if (intent.action != BluetoothDevice.ACTION_BOND_STATE_CHANGED) return
      val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
      } else {
        @Suppress("DEPRECATION")
        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
      } ?: return
      val address = device.address?.uppercase() ?: return
      // Only the device being connected matters, and only while a connect promise is pending. Both
      // addresses are compared in uppercase.
      if (connectPromise == null || address != pendingConnectAddress?.uppercase()) return

      val bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)
      val previousBondState =
        intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR)

      when (bondState) {
        // Remembered so that a later BOND_NONE counts as a cancelled pairing even when the
        // intent's previous state is not BOND_BONDING.
        BluetoothDevice.BOND_BONDING -> connectSawBonding = true
        BluetoothDevice.BOND_NONE -> {
          // Returning to BOND_NONE after bonding started means the pairing was cancelled.
          val pairingInProgress =
            connectSawBonding || previousBondState == BluetoothDevice.BOND_BONDING
          if (pairingInProgress) {
            Log.w(TAG, "Bluetooth pairing cancelled for $address")
            // Posted because broadcasts and the connect state are handled on the main thread.
            mainHandler.post { failConnectCancelled() }
          }
        }
      }
    }
  }

  private val gattCallback = object : BluetoothGattCallback() {
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
      Log.d(TAG, "onConnectionStateChange status=$status newState=$newState")
      // A callback from a GATT object other than the current one is stale, so it is closed and
      // ignored. When bluetoothGatt is null, any object is accepted.
      if (bluetoothGatt != null && gatt !== bluetoothGatt) {
        try {
          gatt.close()
        } catch (_: Exception) {
        }
        return
      }

      if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
        connectRetries = 0
        connectedDeviceId = gatt.device.address
        connectedConnectionType = CONNECTION_BLE
        bluetoothGatt = gatt
        servicesDiscovered = false
        // High connection priority is requested first; the MTU request and service discovery
        // follow GATT_SETTLE_MS (600 ms) later on the main thread.
        gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
        mainHandler.postDelayed({ requestMtuThenDiscover(gatt) }, GATT_SETTLE_MS)
        return
      }

      if (newState == BluetoothProfile.STATE_DISCONNECTED) {
        // Only the listed transient statuses are retried, and only while a connect is pending. A
        // disconnect after the connect has resolved goes straight to failCurrentLink.
        if (shouldRetryGattConnect(status) && connectPromise != null) {
          connectRetries += 1
          Log.w(TAG, "GATT status=$status, retry $connectRetries/$MAX_GATT_CONNECT_RETRIES")
          // Cleared before the retry so that the next connectGatt object passes the stale-object
          // check above.
          bluetoothGatt = null
          try {
            gatt.close()
          } catch (_: Exception) {
          }
          val address = pendingConnectAddress
          val generation = connectGeneration
          if (address != null) {
            // The back-off is GATT_RETRY_MS times the retry count: 1000, 2000 and 3000 ms for
            // retries 1 to 3. The check inside drops the retry if the connect was cancelled,
            // replaced or moved to a fallback in the meantime.
            mainHandler.postDelayed({
              if (connectPromise != null && generation == connectGeneration) {
                startGattConnection(address)
              }
            }, GATT_RETRY_MS * connectRetries)
            return
          }
        }
        // Starts the fallback link when one is left; otherwise rejects the pending connect, or
        // tears down a link that had already resolved.
        failCurrentLink("Disconnected from device (status=$status)")
      }
    }

    // Stores the MTU only on success but starts discovery either way, unless discovery already ran
    // or this GATT object is stale.
    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
      Log.d(TAG, "MTU changed: $mtu status=$status")
      if (status == BluetoothGatt.GATT_SUCCESS) {
        negotiatedMtu = mtu
      }
      if (!servicesDiscovered && gatt === bluetoothGatt) {
        gatt.discoverServices()
      }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
      // Set even on failure so that the MTU fallback timer does not start another discovery.
      servicesDiscovered = true
      if (status != BluetoothGatt.GATT_SUCCESS) {
        failCurrentLink("Service discovery failed (status=$status)")
        return
      }
      if (!bindUartCharacteristics(gatt)) {
        failCurrentLink("Nordic UART service was not found")
        return
      }
      val notifyChar = notifyCharacteristic
      if (notifyChar == null) {
        failCurrentLink("NUS TX characteristic 6e400003 was not found")
        return
      }
      // A second MTU request is made here when the first one left the MTU at 23.
      if (negotiatedMtu <= GATT_DEFAULT_MTU) {
        gatt.requestMtu(ATT_MAX_MTU)
      }
      enableNotifications(gatt, notifyChar)
    }

    // With write-with-response, each acknowledged chunk triggers the next one until
    // modbusWriteOffset reaches the frame size. Any failed status fails the pending Modbus
    // request.
    override fun onCharacteristicWrite(
      gatt: BluetoothGatt,
      characteristic: BluetoothGattCharacteristic,
      status: Int,
    ) {
      if (status != BluetoothGatt.GATT_SUCCESS) {
        failModbus("Failed to write Modbus frame (status=$status)")
        return
      }
      if (!writeWithoutResponse && modbusWriteFrame != null &&
        modbusWriteOffset < (modbusWriteFrame?.size ?: 0)
      ) {
        writeNextModbusChunk(gatt, characteristic)
      }
    }

    override fun onDescriptorWrite(
      gatt: BluetoothGatt,
      descriptor: BluetoothGattDescriptor,
      status: Int,
    ) {
      if (status != BluetoothGatt.GATT_SUCCESS) {
        failCurrentLink("Failed to enable NUS notifications (status=$status)")
        return
      }
      // The connect resolves NUS_READY_MS (250 ms) after notifications are enabled. The later CCCD
      // fallback in enableNotifications then finds no promise and does nothing.
      mainHandler.postDelayed({ resolveConnect(true) }, NUS_READY_MS)
    }

    // The older and newer read callback overloads both pass the value straight to
    // handleModbusBytes on the callback thread.
    @Suppress("DEPRECATION")
    override fun onCharacteristicRead(
      gatt: BluetoothGatt,
      characteristic: BluetoothGattCharacteristic,
      status: Int,
    ) {
      if (status == BluetoothGatt.GATT_SUCCESS) {
        characteristic.value?.let { handleModbusBytes(it) }
      }
    }

    override fun onCharacteristicRead(
      gatt: BluetoothGatt,
      characteristic: BluetoothGattCharacteristic,
      value: ByteArray,
      status: Int,
    ) {
      if (status == BluetoothGatt.GATT_SUCCESS) {
        handleModbusBytes(value)
      }
    }

    // Notifications arrive on a binder thread, so they are handed to the main thread, where the
    // Modbus request state lives.
    @Suppress("DEPRECATION")
    override fun onCharacteristicChanged(
      gatt: BluetoothGatt,
      characteristic: BluetoothGattCharacteristic,
    ) {
      // The bytes are copied before posting because the characteristic object's value can change
      // before the post runs.
      characteristic.value?.copyOf()?.let { mainHandler.post { handleModbusBytes(it) } }
    }

    override fun onCharacteristicChanged(
      gatt: BluetoothGatt,
      characteristic: BluetoothGattCharacteristic,
      value: ByteArray,
    ) {
      mainHandler.post { handleModbusBytes(value) }
    }
  }

  /**
   * Stops scanning and closes any link when React tears the module down. The bond receiver is
   * unregistered through clearConnectionState.
   */
  override fun invalidate() {
    UiThreadUtil.runOnUiThread {
      stopScanningInternal()
      unregisterDiscoveryReceiver()
      clearConnectionState(closeGatt = true)
    }
    super.invalidate()
  }

  /**
   * Resolves true at once when no permission is missing. Otherwise it asks only for the missing
   * ones and keeps the promise until onRequestPermissionsResult.
   */
  override fun requestPermissions(promise: Promise) {
    val required = requiredPermissions()
    if (required.isEmpty()) {
      promise.resolve(true)
      return
    }

    val missing = required.filter {
      ContextCompat.checkSelfPermission(reactApplicationContext, it) != PackageManager.PERMISSION_GRANTED
    }
    if (missing.isEmpty()) {
      promise.resolve(true)
      return
    }

    // Permissions can only be requested through an activity that implements
    // PermissionAwareActivity.
    val activity = reactApplicationContext.currentActivity as? PermissionAwareActivity
    if (activity == null) {
      promise.reject(E_PERMISSION, "Current activity cannot request permissions")
      return
    }

    permissionPromise = promise
    activity.requestPermissions(missing.toTypedArray(), REQUEST_PERMISSIONS, this)
  }

  override fun getBluetoothStatus(promise: Promise) {
    promise.resolve(currentBluetoothStatus())
  }

  /**
   * isScanning and the list are cleared at once on the calling thread. The scans start on the UI
   * thread only when the adapter is on and permissions are granted; otherwise the call ends
   * quietly after logging.
   */
  override fun startScanning() {
    isScanning = false
    discoveredDevices.clear()
    UiThreadUtil.runOnUiThread {
      val adapter = bluetoothAdapter
      if (adapter == null || !adapter.isEnabled || !hasRequiredPermissions()) {
        Log.w(TAG, "startScanning skipped: adapter unavailable or permissions missing")
        return@runOnUiThread
      }

      // Any earlier scan and discovery are stopped before the list is cleared again, so late
      // results from them are not kept.
      stopScanningInternal()
      discoveredDevices.clear()
      isScanning = true

      // The BLE scan and classic discovery run at the same time and feed the same list.
      startBleScan(adapter)
      startClassicDiscovery(adapter)
    }
  }

  override fun stopScanning() {
    UiThreadUtil.runOnUiThread { stopScanningInternal() }
  }

  /**
   * Builds the array on the UI thread. mac repeats deviceId, and rssi is sent as a double because
   * bridge numbers are doubles.
   */
  override fun getDiscoveredDevices(promise: Promise) {
    UiThreadUtil.runOnUiThread {
      val result = Arguments.createArray()
      for (device in discoveredDevices.values) {
        result.pushMap(
          Arguments.createMap().apply {
            putString("deviceId", device.deviceId)
            putString("name", device.name)
            putDouble("rssi", device.rssi.toDouble())
            putString("connectionType", device.connectionType)
            putString("mac", device.deviceId)
          },
        )
      }
      promise.resolve(result)
    }
  }

  /**
   * The argument, permission and adapter checks run on the calling thread, so the promise is
   * rejected at once when any of them fails.
   */
  override fun connectToDevice(deviceId: String, connectionType: String, promise: Promise) {
    if (deviceId.isBlank()) {
      promise.reject(E_CONNECT, "deviceId is required")
      return
    }
    if (!hasRequiredPermissions()) {
      promise.reject(E_PERMISSION, "Bluetooth permissions are not granted")
      return
    }
    if (bluetoothAdapter?.isEnabled != true) {
      promise.reject(E_BLUETOOTH, "Bluetooth is not available")
      return
    }

    UiThreadUtil.runOnUiThread {
      val current = connectedDeviceId
      // The same device on the same kind of link resolves true without reconnecting. The ids are
      // compared exactly as given, including case.
      if (current == deviceId && isSameLink(connectionType)) {
        promise.resolve(true)
        return@runOnUiThread
      }

      Log.d(TAG, "connectToDevice id=$deviceId type=$connectionType")
      stopScanningInternal()
      // A pending connect is rejected and dropped first. clearConnectionState then also removes
      // its delayed steps and its timeout from mainHandler.
      connectPromise?.reject(E_CONNECT, "Connection cancelled")
      connectPromise = null
      clearConnectionState(closeGatt = true)
      connectPromise = promise
      pendingConnectAddress = deviceId.uppercase()
      connectRetries = 0
      connectSawBonding = false
      connectGeneration += 1
      registerBondReceiver()
      val device = resolveBluetoothDevice(deviceId)
      // The link chosen here goes into connectedConnectionType before anything connects; the
      // fallback is always the other type.
      connectedConnectionType = preferredLinkAtConnect(device, connectionType)
      linkFallbackType = fallbackLinkFor(connectedConnectionType!!)
      Log.d(TAG, "preferred=$connectedConnectionType fallback=$linkFallbackType")

      // Waits SCAN_STOP_SETTLE_MS (800 ms) after scanning stops. The identity check drops the step
      // if another connect or a disconnect has replaced this promise.
      mainHandler.postDelayed({
        if (connectPromise !== promise) return@postDelayed
        val address = pendingConnectAddress
        if (connectedConnectionType == CONNECTION_SPP) {
          startSppConnection(address ?: deviceId)
        } else {
          connectGattWhenIdle(address ?: deviceId)
        }
      }, SCAN_STOP_SETTLE_MS)
      // Starts the 20 s timeout. If it fires, failCurrentLink may start the fallback link with a
      // fresh 20 s timeout.
      scheduleConnectTimeout(promise)
    }
  }

  /**
   * Rejects any pending connect with "Disconnected" and closes both kinds of link.
   */
  override fun disconnect() {
    UiThreadUtil.runOnUiThread {
      connectPromise?.reject(E_CONNECT, "Disconnected")
      connectPromise = null
      clearConnectionState(closeGatt = true)
    }
  }

  /**
   * Resolves null when no link is up, without switching threads.
   */
  override fun getConnectedDeviceId(promise: Promise) {
    promise.resolve(connectedDeviceId)
  }

  override fun getConnectedConnectionType(promise: Promise) {
    promise.resolve(connectedConnectionType)
  }

  /**
   * toInt and toByte keep the low 8 bits, so 300 becomes 44. clearConnectionState resets the
   * value, so a value set before connectToDevice is replaced by the default.
   */
  override fun setModbusSlaveAddress(address: Double) {
    modbusSlaveAddress = address.toInt().toByte()
  }

  /**
   * Function 0x03 reads holding registers; Modbus allows 1 to 125 of them per request. Both
   * numbers are truncated by toInt, so a quantity of 2.9 reads 2 registers.
   */
  override fun readModbusRegisters(startRegister: Double, quantity: Double, promise: Promise) {
    val reg = startRegister.toInt()
    val count = quantity.toInt()
    if (count <= 0 || count > 125) {
      promise.reject(E_MODBUS, "Invalid Modbus register quantity")
      return
    }
    sendModbusFrame(
      frame = ModbusRtu.frame(modbusSlaveAddress, 0x03, reg, count),
      onSuccess = { promise.resolve(ModbusRtu.toHex(it)) },
      onError = { promise.reject(E_MODBUS, it) },
    )
  }

  /**
   * Function 0x06 writes a single register. The value is masked to 16 bits, so -1 is sent as
   * 0xFFFF (65535).
   */
  override fun writeModbusRegister(registerAddress: Double, value: Double, promise: Promise) {
    sendModbusFrame(
      frame = ModbusRtu.frame(
        modbusSlaveAddress,
        0x06,
        registerAddress.toInt(),
        value.toInt() and 0xffff,
      ),
      onSuccess = { promise.resolve(ModbusRtu.toHex(it)) },
      onError = { promise.reject(E_MODBUS, it) },
    )
  }

  /**
   * Sends any function code, truncated to a byte, with a payload parsed from hex by
   * ModbusRtu.parseHex. The reply is returned as hex, like the other calls.
   */
  override fun sendModbusUserFunction(functionCode: Double, payloadHex: String, promise: Promise) {
    val payload = ModbusRtu.parseHex(payloadHex)
    sendModbusFrame(
      frame = ModbusRtu.userFrame(
        modbusSlaveAddress,
        functionCode.toInt().toByte(),
        payload,
      ),
      onSuccess = { promise.resolve(ModbusRtu.toHex(it)) },
      onError = { promise.reject(E_MODBUS, it) },
    )
  }

  /**
   * Sends one request frame over the current link and sets up the callbacks that
   * handleModbusBytes, failModbus or the timeout will call. A second request is refused while one
   * is outstanding.
   */
  private fun sendModbusFrame(
    frame: ByteArray,
    onSuccess: (ByteArray) -> Unit,
    onError: (String) -> Unit,
  ) {
    UiThreadUtil.runOnUiThread {
      val output = sppOutput
      // The SPP path is taken only when the link type is spp and the output stream is set;
      // otherwise the GATT path below is tried.
      if (connectedConnectionType == CONNECTION_SPP && output != null && connectedDeviceId != null) {
        if (modbusSuccess != null) {
          onError("A Modbus request is already in progress")
          return@runOnUiThread
        }
        modbusSuccess = onSuccess
        modbusError = onError
        modbusWriteFrame = frame
        synchronized(modbusBuffer) { modbusBuffer.clear() }
        // The blocking write runs on its own thread. The 10 s response timeout starts only after
        // the frame has been flushed.
        Thread {
          try {
            output.write(frame)
            output.flush()
            mainHandler.post {
              cancelModbusTimeout()
              modbusTimeout = Runnable { timeOutModbusIfPending() }
              mainHandler.postDelayed(modbusTimeout!!, MODBUS_TIMEOUT_MS)
            }
          } catch (e: Exception) {
            mainHandler.post { failModbus(e.message ?: "Failed to write SPP frame") }
          }
        }.start()
        return@runOnUiThread
      }

      // GATT path: it needs the current client, the bound RX characteristic and a connected id.
      val gatt = bluetoothGatt
      val characteristic = writeCharacteristic
      if (gatt == null || characteristic == null || connectedDeviceId == null) {
        onError("No connected device with a writable UART characteristic")
        return@runOnUiThread
      }
      if (modbusSuccess != null) {
        onError("A Modbus request is already in progress")
        return@runOnUiThread
      }

      modbusSuccess = onSuccess
      modbusError = onError
      synchronized(modbusBuffer) { modbusBuffer.clear() }
      modbusWriteFrame = frame
      modbusWriteOffset = 0
      writeWithoutResponse =
        (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0

      // Only the first chunk is written here. The rest are driven by onCharacteristicWrite or by
      // the 1 ms timer in writeNextModbusChunk.
      if (!writeNextModbusChunk(gatt, characteristic)) {
        failModbus("Failed to write Modbus RTU frame")
        return@runOnUiThread
      }

      // The 10 s timeout counts from the first chunk being queued, so it also covers the remaining
      // chunks.
      cancelModbusTimeout()
      modbusTimeout = Runnable { timeOutModbusIfPending() }
      mainHandler.postDelayed(modbusTimeout!!, MODBUS_TIMEOUT_MS)
    }
  }

  /**
   * Returning true marks the request code as handled. The result is true only when at least one
   * result came back and every permission was granted.
   */
  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<String>,
    grantResults: IntArray,
  ): Boolean {
    if (requestCode != REQUEST_PERMISSIONS) return false

    val granted = grantResults.isNotEmpty() &&
      grantResults.all { it == PackageManager.PERMISSION_GRANTED }
    permissionPromise?.resolve(granted)
    permissionPromise = null
    return true
  }

  /**
   * isScanning is cleared first so that late callbacks are ignored. Each stop step catches its own
   * exception, so one failure does not skip the others.
   */
  private fun stopScanningInternal() {
    isScanning = false
    try {
      bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
    } catch (e: Exception) {
      Log.w(TAG, "stopScan failed", e)
    }
    try {
      bluetoothAdapter?.cancelDiscovery()
    } catch (e: Exception) {
      Log.w(TAG, "cancelDiscovery failed", e)
    }
    unregisterDiscoveryReceiver()
  }

  /**
   * Cancels a discovery already in progress before starting a new one. A false return or an
   * exception is only logged.
   */
  private fun startClassicDiscovery(adapter: BluetoothAdapter) {
    registerDiscoveryReceiver()
    try {
      if (adapter.isDiscovering) {
        adapter.cancelDiscovery()
      }
    } catch (e: Exception) {
      Log.w(TAG, "cancelDiscovery before classic scan failed", e)
    }
    try {
      val started = adapter.startDiscovery()
      if (!started) {
        Log.w(TAG, "startDiscovery returned false")
      }
    } catch (e: Exception) {
      Log.w(TAG, "startDiscovery failed", e)
    }
  }

  /**
   * The flag makes registration idempotent. The receiver is exported so that system broadcasts can
   * reach it.
   */
  private fun registerDiscoveryReceiver() {
    if (isDiscoveryReceiverRegistered) return
    val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
    ContextCompat.registerReceiver(
      reactApplicationContext,
      discoveryReceiver,
      filter,
      ContextCompat.RECEIVER_EXPORTED,
    )
    isDiscoveryReceiverRegistered = true
  }

  private fun unregisterDiscoveryReceiver() {
    if (!isDiscoveryReceiverRegistered) return
    try {
      reactApplicationContext.unregisterReceiver(discoveryReceiver)
    } catch (e: Exception) {
      Log.w(TAG, "unregister discovery receiver failed", e)
    }
    isDiscoveryReceiverRegistered = false
  }

  /**
   * Uses the typed getParcelableExtra on API 33 and above and the deprecated form below that.
   */
  private fun extraBluetoothDevice(intent: Intent): BluetoothDevice? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
    } else {
      @Suppress("DEPRECATION")
      intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
    }

  /** Unfiltered low-latency scan; any running scan with this callback is stopped first. */
  private fun startBleScan(adapter: BluetoothAdapter) {
    // A report delay of 0 delivers each result to onScanResult as it arrives instead of in
    // batches.
    val settings = ScanSettings.Builder()
      .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
      .setReportDelay(0L)
      .build()

    try {
      adapter.bluetoothLeScanner?.stopScan(scanCallback)
    } catch (_: Exception) {
    }

    try {
      adapter.bluetoothLeScanner?.startScan(emptyList<ScanFilter>(), settings, scanCallback)
    } catch (e: Exception) {
      Log.w(TAG, "startScan failed", e)
    }
  }

  /**
   * The result's age is now minus its timestamp. Only ages from 0 to 5 s pass; a result 6 s old
   * (6e9 ns) or one dated in the future is dropped.
   */
  private fun isFreshScanResult(result: ScanResult): Boolean =
    SystemClock.elapsedRealtimeNanos() - result.timestampNanos in 0..MAX_BLE_RESULT_AGE_NS

  /**
   * Adds or updates one list entry and caches the device. It skips devices whose name fails
   * isMelissaAdvertisedName and applies the BLE-over-SPP rules for duplicates.
   */
  private fun rememberDevice(
    device: BluetoothDevice?,
    rssi: Int,
    advertisedName: String?,
    connectionType: String,
  ) {
    if (device == null) return
    // Reading the address can throw SecurityException without the connect permission; such a
    // device is skipped.
    val deviceId = try {
      device.address
    } catch (_: SecurityException) {
      return
    }

    val existing = discoveredDevices[deviceId]
    if (existing?.connectionType == CONNECTION_BLE && connectionType == CONNECTION_SPP) {
      return
    }

    // The name comes from the non-blank advertised name, then device.name, then the existing
    // entry's name.
    val name = try {
      advertisedName?.takeIf { it.isNotBlank() } ?: device.name.orEmpty()
    } catch (_: SecurityException) {
      advertisedName.orEmpty()
    }.ifBlank { existing?.name.orEmpty() }
    if (!isMelissaAdvertisedName(name)) return

    // A name already listed under another address: only an SPP entry is replaced by a BLE one.
    val sameNameEntry = discoveredDevices.values.firstOrNull { other ->
      other.deviceId != deviceId && other.name.equals(name, ignoreCase = true)
    }
    // Example: address A is listed as spp with name N, and a BLE result for address B also reports
    // N. A is removed and B is added as ble. A spp result for B, or any result when A is ble,
    // leaves the list unchanged.
    if (sameNameEntry != null) {
      if (sameNameEntry.connectionType == CONNECTION_BLE && connectionType == CONNECTION_SPP) {
        return
      }
      if (connectionType != CONNECTION_BLE || sameNameEntry.connectionType != CONNECTION_SPP) {
        return
      }
      discoveredDevices.remove(sameNameEntry.deviceId)
    }

    val displayName = name.ifBlank { deviceId }
    // An existing ble entry stays ble even when this update came from classic discovery.
    val mergedType = if (existing?.connectionType == CONNECTION_BLE) {
      CONNECTION_BLE
    } else {
      connectionType
    }
    discoveredDevices[deviceId] = DiscoveredDevice(
      deviceId = deviceId,
      name = displayName,
      rssi = rssi,
      connectionType = mergedType,
    )
    // Cached under the uppercase address, the same key that resolveBluetoothDevice uses.
    scannedDevices[deviceId.uppercase()] = device
  }

  /**
   * Trims, uppercases and replaces one character with another, then looks for either of two fixed
   * substrings. A null name returns false.
   */
  private fun isMelissaAdvertisedName(raw: String?): Boolean {
    val normalized = raw?.trim()?.uppercase()?.replace('\u0401', '\u0415') ?: return false
    return "MELISSA" in normalized || "\u041c\u0415\u041b\u0418\u0421\u0421\u0410" in normalized
  }

  /**
   * Records only devices whose scan record lists the NUS service UUID. A missing scan record or
   * address changes nothing.
   */
  private fun noteNusAdvertisement(device: BluetoothDevice?, scanRecord: ScanRecord?) {
    val address = try {
      device?.address?.uppercase()
    } catch (_: Exception) {
      null
    } ?: return
    val uuids = scanRecord?.serviceUuids ?: return
    if (uuids.any { it.uuid == NUS_SERVICE_UUID }) {
      devicesWithNus.add(address)
    }
  }

  /**
   * Order of preference: the link that last succeeded for this address, then BLE if NUS was
   * advertised, then the JavaScript hint. Any hint other than spp gives BLE.
   */
  private fun preferredLinkAtConnect(device: BluetoothDevice?, jsHint: String): String {
    val address = device?.address?.uppercase()
    if (address != null) {
      lastSuccessfulLink[address]?.let { return it }
      if (address in devicesWithNus) return CONNECTION_BLE
    }
    return if (jsHint == CONNECTION_SPP) CONNECTION_SPP else CONNECTION_BLE
  }

  /**
   * API 33 and above require an explicit exported flag when registering the receiver.
   */
  private fun registerBondReceiver() {
    if (isBondReceiverRegistered) return
    val filter = IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      reactApplicationContext.registerReceiver(
        bondReceiver,
        filter,
        Context.RECEIVER_EXPORTED,
      )
    } else {
      @Suppress("DEPRECATION")
      reactApplicationContext.registerReceiver(bondReceiver, filter)
    }
    isBondReceiverRegistered = true
  }

  private fun unregisterBondReceiver() {
    if (!isBondReceiverRegistered) return
    try {
      reactApplicationContext.unregisterReceiver(bondReceiver)
    } catch (e: Exception) {
      Log.w(TAG, "unregisterReceiver failed", e)
    }
    isBondReceiverRegistered = false
  }

  private fun closeConnectingSocket() {
    try {
      sppConnectingSocket?.close()
    } catch (_: Exception) {
    }
    sppConnectingSocket = null
  }

  /**
   * Removes every pending mainHandler callback first: timeouts, retries, MTU and CCCD timers and
   * posted data. It then fails any Modbus request and resets link state. It leaves connectPromise
   * alone, so callers reject or clear it themselves.
   */
  private fun clearConnectionState(closeGatt: Boolean) {
    mainHandler.removeCallbacksAndMessages(null)
    // Rejects a pending JavaScript Modbus promise with "Device disconnected"; it does nothing when
    // no request is outstanding.
    failModbus("Device disconnected")
    connectedDeviceId = null
    connectedConnectionType = null
    pendingConnectAddress = null
    linkFallbackType = null
    connectSawBonding = false
    unregisterBondReceiver()

    closeConnectingSocket()
    servicesDiscovered = false
    negotiatedMtu = GATT_DEFAULT_MTU
    modbusWriteFrame = null
    modbusWriteOffset = 0
    writeCharacteristic = null
    notifyCharacteristic = null
    synchronized(modbusBuffer) { modbusBuffer.clear() }

    try {
      // Interrupting the reader and closing the socket together unblock its pending read.
      sppReaderThread?.interrupt()
      sppSocket?.close()
    } catch (e: Exception) {
      Log.w(TAG, "SPP close failed", e)
    }
    sppReaderThread = null
    sppSocket = null
    sppOutput = null

    // bluetoothGatt is cleared either way; only the disconnect and close calls depend on the flag.
    if (closeGatt) {
      try {
        bluetoothGatt?.disconnect()
        bluetoothGatt?.close()
      } catch (e: Exception) {
        Log.w(TAG, "GATT close failed", e)
      }
    }
    bluetoothGatt = null
    modbusSlaveAddress = 0xF8.toByte()
  }

  /**
   * Records the working link type for this address only when ready is true and both fields are
   * set. ready can be false from enableNotifications, and the promise then resolves false instead
   * of rejecting.
   */
  private fun resolveConnect(ready: Boolean) {
    val promise = connectPromise ?: return
    connectPromise = null
    val addr = connectedDeviceId?.uppercase()
    val type = connectedConnectionType
    if (ready && addr != null && type != null) {
      lastSuccessfulLink[addr] = type
    }
    promise.resolve(ready)
  }

  /**
   * Always ends with clearConnectionState, whether or not a connect promise was pending.
   */
  private fun rejectConnect(error: String) {
    val promise = connectPromise
    if (promise == null) {
      // A link that drops after the connect resolved is torn down as well.
      clearConnectionState(closeGatt = true)
      return
    }
    connectPromise = null
    promise.reject(E_CONNECT, error)
    // Tear down any half-open GATT/SPP link.
    clearConnectionState(closeGatt = true)
  }

  /**
   * Clears the fallback and uses up the retries so that failCurrentLink rejects, and the GATT
   * disconnect path cannot retry.
   */
  private fun failConnectCancelled() {
    // User dismissed the Bluetooth pairing UI — do not fall back to SPP or open a link.
    linkFallbackType = null
    connectRetries = MAX_GATT_CONNECT_RETRIES
    closeConnectingSocket()
    failCurrentLink("Connection cancelled")
  }

  /**
   * The decision is made in a main-thread post, so callers on binder or worker threads reach
   * tryLinkFallback and rejectConnect on the main thread. The returned flag only predicts whether
   * a fallback will be tried.
   */
  private fun failCurrentLink(error: String): Boolean {
    val shouldFallback = linkFallbackType != null && connectPromise != null
    mainHandler.post {
      if (!tryLinkFallback()) {
        rejectConnect(error)
      } else {
        Log.w(TAG, "link failed ($error), trying fallback=$connectedConnectionType")
      }
    }
    return shouldFallback
  }

  /**
   * Unlike clearConnectionState, this keeps connectPromise, pendingConnectAddress, the bond
   * receiver and the pending handler callbacks, so the same connect can go on over the other link.
   */
  private fun closeTransports() {
    try {
      sppReaderThread?.interrupt()
      sppConnectingSocket?.close()
      sppSocket?.close()
    } catch (_: Exception) {
    }
    sppReaderThread = null
    sppConnectingSocket = null
    sppSocket = null
    sppOutput = null
    try {
      bluetoothGatt?.disconnect()
      bluetoothGatt?.close()
    } catch (_: Exception) {
    }
    bluetoothGatt = null
    writeCharacteristic = null
    notifyCharacteristic = null
    servicesDiscovered = false
  }

  /**
   * Needs a fallback, an address and a pending promise. Clearing linkFallbackType allows only one
   * switch per connect, and the new generation voids the old retries and timeout.
   */
  private fun tryLinkFallback(): Boolean {
    val fallback = linkFallbackType ?: return false
    val address = pendingConnectAddress ?: return false
    val promise = connectPromise ?: return false
    linkFallbackType = null
    closeTransports()
    connectRetries = 0
    connectGeneration += 1
    connectedConnectionType = fallback
    scheduleConnectTimeout(promise)
    if (fallback == CONNECTION_SPP) {
      startSppConnection(address)
    } else {
      connectGattWhenIdle(address)
    }
    return true
  }

  /**
   * Replaces any earlier timeout. The runnable fires only if the same promise is still pending in
   * the same generation.
   */
  private fun scheduleConnectTimeout(promise: Promise) {
    connectTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
    val generation = connectGeneration
    connectTimeoutRunnable = Runnable {
      if (connectPromise === promise && generation == connectGeneration) {
        failCurrentLink("Connection timed out")
      }
    }
    mainHandler.postDelayed(connectTimeoutRunnable!!, CONNECT_TIMEOUT_MS)
  }

  private fun fallbackLinkFor(preferred: String): String =
    if (preferred == CONNECTION_SPP) CONNECTION_BLE else CONNECTION_SPP

  /**
   * Returns false once the retry count reaches three, whatever the status.
   */
  private fun shouldRetryGattConnect(status: Int): Boolean {
    if (connectRetries >= MAX_GATT_CONNECT_RETRIES) return false
    return status == 8 ||   // GATT_CONN_TIMEOUT
      status == 22 ||       // GATT_CONN_TERMINATE_LOCAL_HOST
      status == 62 ||       // GATT_CONN_FAIL_ESTABLISH
      status == 133 ||      // GATT_ERROR
      status == 147         // GATT_CONNECTION_TIMEOUT
  }

  /** Waits for classic discovery to stop before opening GATT. */
  private fun connectGattWhenIdle(address: String, attempt: Int = 0) {
    if (connectPromise == null) return

    val adapter = bluetoothAdapter
    if (adapter?.isDiscovering == true && attempt < DISCOVERY_WAIT_ATTEMPTS) {
      Log.i(TAG, "waiting for classic discovery to stop before GATT ($attempt)")
      try {
        bluetoothAdapter?.cancelDiscovery()
      } catch (_: Exception) {
      }
      mainHandler.postDelayed(
        { connectGattWhenIdle(address, attempt + 1) },
        DISCOVERY_WAIT_MS,
      )
      return
    }

    startGattConnection(address)
  }

  /**
   * Prefers the current activity as the context. autoConnect is false, and TRANSPORT_LE forces an
   * LE link to dual-mode devices.
   */
  private fun startGattConnection(address: String) {
    if (connectPromise == null) return
    val adapter = bluetoothAdapter
    if (adapter == null) {
      failCurrentLink("Bluetooth is not available")
      return
    }
    try {
      bluetoothAdapter?.cancelDiscovery()
    } catch (_: Exception) {
    }
    val device = resolveBluetoothDevice(address)
    if (device == null) {
      failCurrentLink("Invalid device id: $address")
      return
    }

    val context = reactApplicationContext.currentActivity ?: reactApplicationContext
    val gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    if (gatt == null) {
      failCurrentLink("Failed to start GATT connection")
      return
    }
    // Set right away so that callbacks from this object pass the stale-object check in
    // onConnectionStateChange.
    bluetoothGatt = gatt
  }

  /**
   * For spp the socket must report connected. For BLE a GATT object is enough, even one still
   * discovering services.
   */
  private fun isSameLink(connectionType: String): Boolean {
    if (connectedDeviceId == null) return false
    return if (connectionType == CONNECTION_SPP) {
      sppSocket?.isConnected == true
    } else {
      bluetoothGatt != null
    }
  }

  /**
   * Uses a device from the scan cache when there is one. Otherwise getRemoteDevice is used, and an
   * address it rejects gives null.
   */
  private fun resolveBluetoothDevice(deviceId: String): BluetoothDevice? {
    val adapter = bluetoothAdapter ?: return null
    val key = deviceId.uppercase()
    scannedDevices[key]?.let { return it }
    return try {
      adapter.getRemoteDevice(key)
    } catch (_: IllegalArgumentException) {
      null
    }
  }

  /**
   * Opens an RFCOMM socket to the standard SPP service UUID on a worker thread and finishes the
   * connect on the main thread.
   */
  private fun startSppConnection(address: String) {
    if (connectPromise == null) return
    val device = resolveBluetoothDevice(address)
    if (device == null) {
      failCurrentLink("Invalid device id: $address")
      return
    }

    try {
      bluetoothAdapter?.cancelDiscovery()
    } catch (_: Exception) {
    }

    Thread {
      var socket: BluetoothSocket? = null
      try {
        socket = device.createRfcommSocketToServiceRecord(SPP_UUID).also {
          sppConnectingSocket = it
        }
        // Blocks until connected. Closing sppConnectingSocket from the main thread makes this
        // throw.
        socket.connect()
        val output = socket.outputStream
        val input = socket.inputStream
        mainHandler.post {
          // A connect that finished after being cancelled or replaced is closed and not used.
          if (connectPromise == null || sppConnectingSocket !== socket) {
            try {
              socket.close()
            } catch (_: Exception) {
            }
            return@post
          }
          sppConnectingSocket = null
          sppSocket = socket
          sppOutput = output
          connectedDeviceId = device.address
          connectedConnectionType = CONNECTION_SPP
          startSppReader(socket, input)
          resolveConnect(true)
        }
      } catch (e: Exception) {
        // Checked on the worker thread before posting. If sppConnectingSocket no longer refers to
        // this socket, it was closed on purpose and no error is reported.
        val cancelled = sppConnectingSocket !== socket
        mainHandler.post {
          if (cancelled || connectPromise == null) return@post
          failCurrentLink(e.message ?: "SPP connection failed")
        }
      }
    }.start()
  }

  /**
   * Reads up to 1024 bytes at a time and posts a copy of each chunk to handleModbusBytes. The loop
   * ends on end of stream, interrupt or any exception.
   */
  private fun startSppReader(socket: BluetoothSocket, input: java.io.InputStream) {
    sppReaderThread = Thread {
      val buf = ByteArray(1024)
      try {
        while (!Thread.currentThread().isInterrupted && socket.isConnected) {
          val count = input.read(buf)
          if (count < 0) break
          if (count > 0) {
            val chunk = buf.copyOf(count)
            mainHandler.post { handleModbusBytes(chunk) }
          }
        }
      } catch (_: Exception) {
      }
      mainHandler.post {
        // When the stream ends, the link is torn down only if it is still spp, no connect is
        // pending, and a device is recorded.
        if (connectedConnectionType == CONNECTION_SPP && connectPromise == null) {
          if (connectedDeviceId != null) {
            clearConnectionState(closeGatt = true)
          }
        }
      }
    }.also { it.start() }
  }

  /**
   * If the MTU request cannot be started, discovery begins at once. Otherwise onMtuChanged starts
   * it, with a 1200 ms timer as a backup when that callback does not come.
   */
  private fun requestMtuThenDiscover(gatt: BluetoothGatt) {
    if (gatt !== bluetoothGatt) return
    if (!gatt.requestMtu(ATT_MAX_MTU)) {
      gatt.discoverServices()
    } else {
      mainHandler.postDelayed({
        if (!servicesDiscovered && gatt === bluetoothGatt) {
          gatt.discoverServices()
        }
      }, MTU_FALLBACK_MS)
    }
  }

  /**
   * Payload size is the MTU minus the 3-byte header, clamped to 20 to 509. For example, 23 gives
   * 20, 185 gives 182, and 517 gives 514, which is clamped to 509.
   */
  private fun attPayloadSize(): Int =
    (negotiatedMtu - GATT_OP_OVERHEAD).coerceIn(GATT_MIN_DATA_CHUNK, GATT_MAX_DATA_CHUNK)

  /**
   * API 33 and above pass the bytes and write type in the call; older versions set them on the
   * characteristic before writing.
   */
  private fun writeGattBytes(
    gatt: BluetoothGatt,
    characteristic: BluetoothGattCharacteristic,
    bytes: ByteArray,
  ): Boolean {
    val writeType = if (writeWithoutResponse) {
      BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
    } else {
      BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
    }
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      gatt.writeCharacteristic(characteristic, bytes, writeType) == BluetoothGatt.GATT_SUCCESS
    } else {
      @Suppress("DEPRECATION")
      characteristic.writeType = writeType
      @Suppress("DEPRECATION")
      characteristic.value = bytes
      @Suppress("DEPRECATION")
      gatt.writeCharacteristic(characteristic)
    }
  }

  /**
   * Example: a 300-byte frame at MTU 23 goes out in 20-byte chunks, 15 writes in all; an 8-byte
   * frame goes in one write. It returns false if there is no frame or a write cannot be queued.
   */
  private fun writeNextModbusChunk(
    gatt: BluetoothGatt,
    characteristic: BluetoothGattCharacteristic,
  ): Boolean {
    val frame = modbusWriteFrame ?: return false
    if (modbusWriteOffset >= frame.size) return true

    val end = minOf(frame.size, modbusWriteOffset + attPayloadSize())
    val chunk = frame.copyOfRange(modbusWriteOffset, end)
    if (!writeGattBytes(gatt, characteristic, chunk)) return false
    modbusWriteOffset = end

    // Without responses there is no write callback, so the next chunk is scheduled 1 ms later.
    // That step checks that the link and the request still exist.
    if (writeWithoutResponse && modbusWriteOffset < frame.size) {
      mainHandler.postDelayed({
        val currentGatt = bluetoothGatt
        val currentChar = writeCharacteristic
        if (currentGatt != null && currentChar != null && modbusWriteFrame != null &&
          modbusSuccess != null
        ) {
          writeNextModbusChunk(currentGatt, currentChar)
        }
      }, 1)
    }
    return true
  }

  private fun cancelModbusTimeout() {
    modbusTimeout?.let { mainHandler.removeCallbacks(it) }
    modbusTimeout = null
  }

  /**
   * Does nothing without an error callback. The state is cleared before the callback runs, so a
   * new request can be sent from inside it.
   */
  private fun failModbus(error: String) {
    val onError = modbusError ?: return
    cancelModbusTimeout()
    modbusSuccess = null
    modbusError = null
    modbusWriteFrame = null
    modbusWriteOffset = 0
    onError(error)
  }

  private fun completeModbus(bytes: ByteArray) {
    val onSuccess = modbusSuccess ?: return
    cancelModbusTimeout()
    modbusSuccess = null
    modbusError = null
    modbusWriteFrame = null
    modbusWriteOffset = 0
    onSuccess(bytes)
  }

  /**
   * Appends the new bytes and looks for a complete frame. Calls with an empty array re-check the
   * buffer after bytes have been dropped.
   */
  private fun handleModbusBytes(value: ByteArray) {
    if (modbusSuccess == null) return

    val buffered = synchronized(modbusBuffer) {
      if (value.isNotEmpty()) modbusBuffer.addAll(value.toList())
      modbusBuffer.toByteArray()
    }

    // A null length means there are not yet enough bytes to tell. A negative length means the
    // buffer does not start a frame, so one byte is dropped and parsing is tried again.
    val frameLength = ModbusRtu.expectedResponseLength(buffered) ?: return
    if (frameLength < 0) {
      synchronized(modbusBuffer) {
        if (modbusBuffer.isNotEmpty()) modbusBuffer.removeAt(0)
      }
      handleModbusBytes(byteArrayOf())
      return
    }
    if (buffered.size < frameLength) return

    // Bytes after frameLength stay in modbusBuffer until the next request clears it.
    val frame = buffered.copyOf(frameLength)
    val request = modbusWriteFrame
    // A frame shorter than 2 bytes gets function code 0, so it is never taken as an echo.
    val functionCode = if (frame.size >= 2) frame[1].toInt() and 0xff else 0

    // An echo of the outgoing function 0x41 request is dropped, not taken as the response.
    if (functionCode == 0x41 && request != null && frame.contentEquals(request)) {
      synchronized(modbusBuffer) {
        repeat(frameLength) {
          if (modbusBuffer.isNotEmpty()) modbusBuffer.removeAt(0)
        }
      }
      handleModbusBytes(byteArrayOf())
      return
    }

    completeModbus(frame)
  }

  private fun timeOutModbusIfPending() {
    failModbus("Modbus response timed out")
  }

  /**
   * Turns on local notifications and then writes the enable value to the CCCD, or to the first
   * descriptor if there is no CCCD.
   */
  private fun enableNotifications(
    gatt: BluetoothGatt,
    characteristic: BluetoothGattCharacteristic,
  ) {
    gatt.setCharacteristicNotification(characteristic, true)
    val descriptor = characteristic.getDescriptor(CCCD_UUID)
      ?: characteristic.descriptors.firstOrNull()
    // With no descriptor the connect resolves after 250 ms, true only when the RX characteristic
    // is bound.
    if (descriptor == null) {
      mainHandler.postDelayed({ resolveConnect(writeCharacteristic != null) }, NUS_READY_MS)
      return
    }

    val written = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      gatt.writeDescriptor(
        descriptor,
        BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
      ) == BluetoothGatt.GATT_SUCCESS
    } else {
      @Suppress("DEPRECATION")
      descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
      @Suppress("DEPRECATION")
      gatt.writeDescriptor(descriptor)
    }
    if (!written) {
      failCurrentLink("Failed to write NUS CCCD")
      return
    }
    // Resolves the connect even if the descriptor write callback never arrives.
    mainHandler.postDelayed({
      if (connectPromise != null) resolveConnect(true)
    }, CCCD_FALLBACK_MS)
  }

  /**
   * Both the RX and TX characteristics must be present. The scan of gatt.services stops at the
   * first NUS service found.
   */
  private fun bindUartCharacteristics(gatt: BluetoothGatt): Boolean {
    val service = gatt.getService(NUS_SERVICE_UUID)

    if (service != null) {
      writeCharacteristic = service.getCharacteristic(NUS_RX_UUID)
      notifyCharacteristic = service.getCharacteristic(NUS_TX_UUID)
      return writeCharacteristic != null && notifyCharacteristic != null
    }

    // Fallback: look for the NUS service in the full service list.
    for (nusService in gatt.services) {
      if (nusService.uuid != NUS_SERVICE_UUID) continue
      writeCharacteristic = nusService.getCharacteristic(NUS_RX_UUID)
      notifyCharacteristic = nusService.getCharacteristic(NUS_TX_UUID)
      if (writeCharacteristic != null && notifyCharacteristic != null) return true
      break
    }

    return false
  }

  /**
   * Checked in order: no BLE feature gives unsupported, then missing permissions give
   * unauthorized, then a missing adapter gives unsupported; otherwise the adapter state decides on
   * or off.
   */
  private fun currentBluetoothStatus(): String {
    if (!reactApplicationContext.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
      return STATUS_UNSUPPORTED
    }
    if (!hasRequiredPermissions()) {
      return STATUS_UNAUTHORIZED
    }
    val adapter = bluetoothAdapter ?: return STATUS_UNSUPPORTED
    return if (adapter.isEnabled) STATUS_ON else STATUS_OFF
  }

  private fun hasRequiredPermissions(): Boolean =
    requiredPermissions().all {
      ContextCompat.checkSelfPermission(reactApplicationContext, it) ==
        PackageManager.PERMISSION_GRANTED
    }

  /**
   * Fine location is always required; Android 12 (S) and above also need the scan and connect
   * permissions.
   */
  private fun requiredPermissions(): List<String> {
    val permissions = mutableListOf<String>()
    permissions += android.Manifest.permission.ACCESS_FINE_LOCATION
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      permissions += android.Manifest.permission.BLUETOOTH_SCAN
      permissions += android.Manifest.permission.BLUETOOTH_CONNECT
    }
    return permissions
  }

  /**
   * Fixed values for the module: error codes, status strings, link names, MTU and chunk bounds,
   * timing delays and service UUIDs.
   */
  companion object {
    private const val TAG = "NativeBle"
    private const val REQUEST_PERMISSIONS = 2846
    private const val E_PERMISSION = "E_PERMISSION"
    private const val E_BLUETOOTH = "E_BLUETOOTH"
    private const val E_CONNECT = "E_CONNECT"
    private const val E_MODBUS = "E_MODBUS"
    private const val STATUS_ON = "on"
    private const val STATUS_OFF = "off"
    private const val STATUS_UNAUTHORIZED = "unauthorized"
    private const val STATUS_UNSUPPORTED = "unsupported"

    private const val CONNECTION_BLE = "ble"
    private const val CONNECTION_SPP = "spp"
    /**
     * Default ATT MTU before any negotiation, and the largest MTU this module requests.
     */
    private const val GATT_DEFAULT_MTU = 23
    private const val ATT_MAX_MTU = 517
    /** ATT Write/Notify header size: opcode (1) + handle (2). */
    private const val GATT_OP_OVERHEAD = 3
    /**
     * Lower and upper bounds on the chunk size returned by attPayloadSize.
     */
    private const val GATT_MIN_DATA_CHUNK = 20
    private const val GATT_MAX_DATA_CHUNK = 509
    private const val NUS_READY_MS = 250L
    private const val CCCD_FALLBACK_MS = 1500L
    private const val GATT_SETTLE_MS = 600L
    private const val SCAN_STOP_SETTLE_MS = 800L
    private const val MTU_FALLBACK_MS = 1200L
    private const val GATT_RETRY_MS = 1000L
    private const val MAX_GATT_CONNECT_RETRIES = 3
    private const val CONNECT_TIMEOUT_MS = 20_000L
    private const val DISCOVERY_WAIT_MS = 200L
    private const val DISCOVERY_WAIT_ATTEMPTS = 15
    /**
     * 5 seconds in nanoseconds, compared with elapsedRealtimeNanos in isFreshScanResult.
     */
    private const val MAX_BLE_RESULT_AGE_NS = 5_000_000_000L
    private const val MODBUS_TIMEOUT_MS = 10_000L
    private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    private val NUS_SERVICE_UUID: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
    private val NUS_RX_UUID: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
    private val NUS_TX_UUID: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
    private val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
  }
}
