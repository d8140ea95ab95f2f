/*
 * Builds Modbus RTU request frames with their CRC and measures responses as they arrive, so a
 * reader knows when a frame is whole. frame packs a register and a value as big-endian words,
 * userFrame takes any payload, and both pass through withCrc. toHex and parseHex carry frames to
 * and from the hex strings the bridge uses. expectedResponseLength reads at most the first three
 * bytes, so it can be asked again as each chunk arrives.
 */
package com.lantaren.ble

/**
 * Modbus RTU framing for the Melissa link: requests with their CRC, and the length of a response
 * as it arrives.
 */
object ModbusRtu {

  /**
   * Address, function, then register and value big-endian, then the CRC: 01 03 00 00 00 0A C5 CD.
   */
  fun frame(address: Byte, function: Int, register: Int, value: Int): ByteArray =
    withCrc(
      byteArrayOf(
        address,
        function.toByte(),
        (register shr 8).toByte(),
        register.toByte(),
        (value shr 8).toByte(),
        value.toByte(),
      ),
    )

  fun userFrame(address: Byte, function: Byte, payload: ByteArray): ByteArray =
    withCrc(byteArrayOf(address, function) + payload)

  /**
   * Masking first keeps bytes above 0x7F positive, so 0x80 prints as 80.
   */
  fun toHex(bytes: ByteArray): String = bytes.joinToString("") { "%02X".format(it.toInt() and 0xff) }

  /** White space between the digits is allowed. */
  fun parseHex(text: String): ByteArray =
    text.filterNot { it.isWhitespace() }.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

  /**
   * The whole response's length with its CRC, null while the header is incomplete, or -1 when the
   * buffer cannot begin a response (broadcast address 0 or function 0 is never an answer).
   * An exception reply (function | 0x80) is 5 bytes and 0x06 echoes its 8-byte request; every other
   * reply, 0x03 and the user functions such as 0x41 among them, is 5 + its byte count, so a
   * user-function frame whose payload begins with its byte count measures as its own length.
   */
  fun expectedResponseLength(buffer: ByteArray): Int? {
    if (buffer.size < 2) return null
    val function = buffer[1].toInt() and 0xff
    if (buffer[0].toInt() == 0 || function == 0) return -1
    return when {
      function and 0x80 != 0 -> EXCEPTION_LENGTH
      function == 0x06 -> WRITE_SINGLE_LENGTH
      // Byte-counted replies need the third byte: 01 03 08 gives 5 + 8 = 13.
      buffer.size < 3 -> null
      else -> BYTE_COUNTED_OVERHEAD + (buffer[2].toInt() and 0xff)
    }
  }

  private fun withCrc(body: ByteArray): ByteArray {
    val crc = crc16(body)
    // Low byte first: the CRC 0xCDC5 of 01 03 00 00 00 0A is appended as C5 CD.
    return body + byteArrayOf(crc.toByte(), (crc shr 8).toByte())
  }

  /** CRC-16/MODBUS: reflected polynomial 0xA001, start 0xFFFF. */
  private fun crc16(bytes: ByteArray): Int {
    var crc = 0xFFFF
    for (b in bytes) {
      crc = crc xor (b.toInt() and 0xff)
      repeat(8) {
        crc = if (crc and 1 != 0) (crc ushr 1) xor 0xA001 else crc ushr 1
      }
    }
    return crc
  }

  private const val EXCEPTION_LENGTH = 5
  private const val WRITE_SINGLE_LENGTH = 8
  /** Address, function, byte count and the two CRC bytes. */
  private const val BYTE_COUNTED_OVERHEAD = 5
}
