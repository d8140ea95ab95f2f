// Stand-in for a Melissa controller in Bluetooth range (see README, "Stand-ins").
package com.lantaren.stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.lantaren.ble.ModbusRtu
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import java.io.IOException
import java.util.UUID

/**
 * Stand-in for a Melissa controller in range of Robolectric's Bluetooth, a device that can't be had
 * here. It advertises the Nordic UART service in BLE scans and answers classic discovery, serves
 * that service over GATT and an RFCOMM link over SPP, and on both is a Modbus RTU slave over its
 * table of holding registers: 0x03 reads them, 0x06 stores one and echoes the request, a 0x41
 * request is echoed and then answered with exception 01 like any function that it does not serve,
 * and a request for another slave address or with a bad CRC gets no answer.
 * Robolectric hands one RFCOMM socket to every caller, so the newest stand-in serves it, once the app
 * holds its Bluetooth permissions.
 */
class MelissaStandIn(
  val address: String = "C0:FF:EE:00:00:42",
  val name: String = "Melissa 0042",
  val slaveAddress: Int = 1,
  val registers: IntArray = IntArray(32) { 100 + it },
) {
  private val context = RuntimeEnvironment.getApplication()
  private val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
  private val main = Handler(Looper.getMainLooper())
  private val device: BluetoothDevice = adapter.getRemoteDevice(address)

  private val cccd = BluetoothGattDescriptor(
    CCCD_UUID,
    BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
  )
  private val tx = BluetoothGattCharacteristic(TX_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
    .apply { addDescriptor(cccd) }

  /** What the phone writes to RX reaches the device here. */
  private val rx = object : BluetoothGattCharacteristic(
    RX_UUID,
    PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE,
    PERMISSION_WRITE,
  ) {
    // Android's BluetoothGattCharacteristic.setValue only stores the bytes in this local object;
    // here they also go through receive, and each answer is sent back by notify, so a write to RX
    // gets its answer as a TX notification.
    @Deprecated("Deprecated in Java")
    override fun setValue(value: ByteArray?): Boolean {
      value?.let { receive(gattBuffer, it, ::notify) }
      @Suppress("DEPRECATION")
      return super.setValue(value)
    }
  }
  private val uart = BluetoothGattService(NUS_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
    addCharacteristic(rx)
    addCharacteristic(tx)
  }
  private var gatt: BluetoothGatt? = null
  private val gattBuffer = mutableListOf<Byte>()

  @Volatile private var refused = false

  init {
    shadowOf(device).setName(name)
    shadowOf(device).setGattConnectionInterceptor { newGatt ->
      gatt = newGatt
      gattBuffer.clear()
      @Suppress("DEPRECATION")
      cccd.value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
      shadowOf(newGatt).addDiscoverableService(uart)
      main.post { shadowOf(newGatt).notifyConnection(address) }
    }
    rfcommHost = this
    Thread(::serveRfcomm, "melissa-spp").apply { isDaemon = true }.start()
  }

  /** One advertisement: a result for each running BLE scan, and ACTION_FOUND while discovering. */
  fun advertise(rssi: Int = -60) {
    adapter.bluetoothLeScanner?.let { scanner ->
      for (callback in shadowOf(scanner).scanCallbacks) {
        main.post { callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, scanResult(rssi)) }
      }
    }
    if (adapter.isDiscovering) {
      context.sendBroadcast(
        Intent(BluetoothDevice.ACTION_FOUND)
          .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
          .putExtra(BluetoothDevice.EXTRA_NAME, name)
          .putExtra(BluetoothDevice.EXTRA_RSSI, rssi.toShort()),
      )
    }
  }

  /** Flags, the Nordic UART service's UUID and the complete local name, as advertised. */
  fun scanResult(rssi: Int = -60): ScanResult {
    val nameBytes = name.toByteArray()
    val uuid = java.nio.ByteBuffer.allocate(16).order(java.nio.ByteOrder.LITTLE_ENDIAN)
      .putLong(NUS_UUID.leastSignificantBits).putLong(NUS_UUID.mostSignificantBits).array()
    val record = byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid +
      byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes
    @Suppress("DEPRECATION")
    return ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos())
  }

  /** The device ends the GATT link, as when it goes out of range. */
  fun dropLink() {
    gatt?.let { link -> main.post { shadowOf(link).notifyDisconnection(address) } }
  }

  /** From now on RFCOMM connects fail, as when the device refuses the link. */
  fun refuseRfcomm() {
    refused = true
    rfcommSocket().apply {
      shadowOf(this).setConnectException(IOException("RFCOMM connection refused"))
      close()
    }
  }

  private fun notify(frame: ByteArray) {
    val link = gatt ?: return
    @Suppress("DEPRECATION")
    if (!cccd.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) return
    main.post {
      if (shadowOf(link).isConnected) shadowOf(link).gattCallback.onCharacteristicChanged(link, tx, frame)
    }
  }

  /**
   * Serves one RFCOMM link after another while this is the newest stand-in and does not refuse.
   * A closed socket stays closed, so each link that ends is followed by a new socket.
   */
  private fun serveRfcomm() {
    try {
      while (rfcommHost === this && !refused) {
        val socket = try {
          rfcommSocket()
        } catch (_: SecurityException) {
          Thread.sleep(POLL_MS)
          continue
        }
        serveLink(socket)
        if (rfcommHost !== this || refused) return
        ShadowBluetoothDevice.reset()
      }
    } catch (_: IOException) {
    } catch (_: InterruptedException) {
    }
  }

  private fun rfcommSocket(): BluetoothSocket = device.createRfcommSocketToServiceRecord(SPP_UUID)

  /** Reads the requests from the socket and writes the answers back, until the link closes. */
  private fun serveLink(socket: BluetoothSocket) {
    val buffer = mutableListOf<Byte>()
    val sink = shadowOf(socket).outputStreamSink
    val chunk = ByteArray(256)
    var connected = false
    while (rfcommHost === this && !refused && (!connected || socket.isConnected)) {
      connected = connected || socket.isConnected
      val available = if (connected) sink.available() else 0
      if (available == 0) {
        Thread.sleep(POLL_MS)
        continue
      }
      val count = sink.read(chunk, 0, minOf(available, chunk.size))
      receive(buffer, chunk.copyOf(count)) { answer ->
        shadowOf(socket).inputStreamFeeder.apply { write(answer); flush() }
      }
    }
  }

  /** Buffers the bytes and answers each whole request in them. */
  private fun receive(buffer: MutableList<Byte>, bytes: ByteArray, send: (ByteArray) -> Unit) {
    buffer += bytes.toList()
    while (true) {
      val length = requestLength(buffer) ?: return
      val request = buffer.take(length).toByteArray()
      repeat(length) { buffer.removeAt(0) }
      answer(request).forEach(send)
    }
  }

  /** 0x03 and 0x06 requests are 8 bytes; other functions carry a byte count like their replies. */
  private fun requestLength(buffer: List<Byte>): Int? {
    if (buffer.size < 3) return null
    val length = when (buffer[1].toInt() and 0xff) {
      0x03, 0x06 -> 8
      else -> 5 + (buffer[2].toInt() and 0xff)
    }
    return length.takeIf { buffer.size >= it }
  }

  private fun answer(request: ByteArray): List<ByteArray> {
    val address = request[0]
    val function = request[1]
    val body = request.copyOfRange(2, request.size - 2)
    if (!ModbusRtu.userFrame(address, function, body).contentEquals(request)) return emptyList()
    if ((address.toInt() and 0xff) != slaveAddress) return emptyList()
    val register = word(request, 2)
    val value = word(request, 4)
    return when (function.toInt() and 0xff) {
      0x03 -> if (value in 1..125 && register + value <= registers.size) {
        val data = (register until register + value).flatMap {
          listOf((registers[it] shr 8).toByte(), registers[it].toByte())
        }
        listOf(ModbusRtu.userFrame(address, function, byteArrayOf((2 * value).toByte()) + data))
      } else {
        listOf(exception(address, function, ILLEGAL_DATA_ADDRESS))
      }
      0x06 -> if (register < registers.size) {
        registers[register] = value
        listOf(request)
      } else {
        listOf(exception(address, function, ILLEGAL_DATA_ADDRESS))
      }
      0x41 -> listOf(request, exception(address, function, ILLEGAL_FUNCTION))
      else -> listOf(exception(address, function, ILLEGAL_FUNCTION))
    }
  }

  private fun exception(address: Byte, function: Byte, code: Byte): ByteArray =
    ModbusRtu.userFrame(address, (function.toInt() or 0x80).toByte(), byteArrayOf(code))

  private fun word(bytes: ByteArray, at: Int): Int =
    ((bytes[at].toInt() and 0xff) shl 8) or (bytes[at + 1].toInt() and 0xff)

  companion object {
    @Volatile private var rfcommHost: MelissaStandIn? = null
    private const val POLL_MS = 5L
    private const val ILLEGAL_FUNCTION: Byte = 0x01
    private const val ILLEGAL_DATA_ADDRESS: Byte = 0x02
    private val NUS_UUID: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
    private val RX_UUID: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
    private val TX_UUID: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
    private val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
  }
}
