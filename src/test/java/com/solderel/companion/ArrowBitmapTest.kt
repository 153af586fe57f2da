/*
 * Checks ArrowBitmap's two views of a notification icon on Robolectric: the packed
 * one-bit-per-pixel array, its ASCII preview, and null for a missing icon. Each test paints 2x2
 * blocks on a 96x96 canvas so that, once scaled to 48x48, each block lands on exactly one pixel.
 */
package com.solderel.companion

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Icon
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ArrowBitmapTest {

    private val ctx = RuntimeEnvironment.getApplication()

    /** A 96x96 transparent icon, so it is scaled down, with the given 2x2 blocks painted. */
    private fun icon(vararg blocks: Triple<Int, Int, Int>): Icon {
        val bmp = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)
        for ((x, y, color) in blocks) {
            for (dy in 0..1) for (dx in 0..1) bmp.setPixel(2 * x + dx, 2 * y + dy, color)
        }
        return Icon.createWithBitmap(bmp)
    }

    @Test
    fun packsBrightOpaquePixelsMsbFirst() {
        val bytes = ArrowBitmap.fromIcon(ctx, icon(
            Triple(10, 0, Color.WHITE),
            Triple(0, 1, Color.WHITE),
            Triple(47, 47, Color.WHITE),
            // Dark ink and bright see-through pixels are not ink.
            Triple(20, 5, Color.BLACK),
            Triple(21, 5, Color.argb(40, 255, 255, 255)),
        ))!!
        val expected = ByteArray(ArrowBitmap.TOTAL)
        // Pixel (10,0) is bit 10: byte 10/8 = 1, and bit 2 from the top gives 0x80 >> 2 = 0x20;
        // pixel (0,1) is bit 48, which is the top bit of byte 6.
        expected[1] = 0x20
        expected[6] = 0x80.toByte()
        // Pixel (47,47) is bit 47*48+47 = 2303, the low bit of the last byte, 287.
        expected[287] = 0x01
        assertEquals(expected.toList(), bytes.toList())
    }

    @Test
    fun asciiSamplesEverySecondPixelOnTheRamp() {
        // Half-transparent white weighs half: the middle of the ramp.
        val art = ArrowBitmap.ascii(ctx, icon(
            Triple(2, 0, Color.WHITE),
            Triple(4, 2, Color.argb(128, 255, 255, 255)),
            Triple(5, 2, Color.WHITE),
        ))!!
        val lines = art.lines()
        assertEquals(25, lines.size)
        assertEquals(" @" + " ".repeat(22), lines[0])
        assertEquals("  =" + " ".repeat(21), lines[1])
        assertEquals("", lines[24])
    }

    @Test
    fun noIconGivesNull() {
        assertNull(ArrowBitmap.fromIcon(ctx, null))
        assertNull(ArrowBitmap.ascii(ctx, null))
    }
}
