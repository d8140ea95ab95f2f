/*
 * Pins ModbusRtu's byte layout with fixed frames, checks hex conversion both ways and walks
 * expectedResponseLength through each branch.
 */
package com.lantaren.ble

import com.lantaren.ble.ModbusRtu.expectedResponseLength
import com.lantaren.ble.ModbusRtu.parseHex
import com.lantaren.ble.ModbusRtu.toHex
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ModbusRtuTest {

  @Test
  fun framesCarryTheirFieldsBigEndianAndTheCrcLowByteFirst() {
    assertEquals("01030000000AC5CD", toHex(ModbusRtu.frame(0x01, 0x03, 0x0000, 0x000A)))
    // Address 0xF8 and value 0xABCD have their top bit set, so any sign extension from Byte or the
    // shifts would show up in the frame.
    assertEquals("F8061234ABCD67B0", toHex(ModbusRtu.frame(0xF8.toByte(), 0x06, 0x1234, 0xABCD)))
    assertEquals("014102ABCD1299", toHex(ModbusRtu.userFrame(0x01, 0x41, parseHex("02ABCD"))))
  }

  @Test
  fun hexRoundTrips() {
    val bytes = byteArrayOf(0x00, 0x7F, 0x80.toByte(), 0xFF.toByte())
    assertEquals("007F80FF", toHex(bytes))
    assertArrayEquals(bytes, parseHex(toHex(bytes)))
    assertArrayEquals(bytes, parseHex("00 7f\n80 ff"))
  }

  @Test
  fun expectedResponseLengthFollowsTheFunction() {
    assertNull(expectedResponseLength(parseHex("01")))
    assertNull(expectedResponseLength(parseHex("0103")))
    assertEquals(-1, expectedResponseLength(parseHex("0003")))
    assertEquals(-1, expectedResponseLength(parseHex("0100")))
    // Byte count 8 gives 5 + 8 = 13, while 0x06 and exception replies are measured from two bytes.
    assertEquals(13, expectedResponseLength(parseHex("010308")))
    assertEquals(8, expectedResponseLength(parseHex("0106")))
    assertEquals(5, expectedResponseLength(parseHex("0183")))
    val userFrame = ModbusRtu.userFrame(0x01, 0x41, parseHex("02ABCD"))
    // The payload starts with byte count 02, so 5 + 2 = 7, the frame's own size.
    assertEquals(userFrame.size, expectedResponseLength(userFrame))
  }
}
