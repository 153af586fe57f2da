package com.solderel.companion

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Icon

/**
 * Renders a notification icon (an [Icon]) into a 48x48 1-bit bitmap:
 * 288 bytes, 6 bytes per row, MSB-first, bit SET = ink.
 *
 * A pixel is ink when both its alpha and its [luminance] reach their thresholds, so a
 * transparent background never reads as ink.
 */
object ArrowBitmap {

    const val SIZE = 48
    const val ROW_BYTES = SIZE / 8          // 6
    const val TOTAL = ROW_BYTES * SIZE      // 288

    // Pixel is "ink" if its luminance is at least this (0..255).
    private const val LUMA_MIN = 96

    // Also require some opacity so fully-transparent background never reads as ink.
    private const val ALPHA_MIN = 96

    /** Renders [icon] to a packed 1-bit 48x48 buffer (288 bytes), or null if it can't be drawn. */
    fun fromIcon(ctx: Context, icon: Icon?): ByteArray? {
        val scaled = render(ctx, icon) ?: return null
        val out = ByteArray(TOTAL)
        for (y in 0 until SIZE) {
            for (x in 0 until SIZE) {
                if (isOn(scaled.getPixel(x, y))) {
                    // Row y starts at byte y*6; x ushr 3 picks the byte within it. For x=10 that
                    // is byte y*6+1.
                    val idx = y * ROW_BYTES + (x ushr 3)
                    // Leftmost pixel is the high bit: x=10 gives 0x80 ushr 2 = 0x20.
                    out[idx] = (out[idx].toInt() or (0x80 ushr (x and 7))).toByte()
                }
            }
        }
        // The pixels are fully read before the bitmap is freed.
        scaled.recycle()
        return out
    }

    /**
     * Renders [icon] as a small ASCII preview, using a brightness ramp downsampled to
     * 24x24 characters.
     */
    fun ascii(ctx: Context, icon: Icon?): String? {
        val scaled = render(ctx, icon) ?: return null
        val cols = 24
        val rows = 24
        val ramp = " .:-=+*#%@"
        val sb = StringBuilder()
        for (ry in 0 until rows) {
            for (rx in 0 until cols) {
                // Samples every second pixel: rx*48/24 = 2*rx, with no averaging.
                val px = scaled.getPixel(rx * SIZE / cols, ry * SIZE / rows)
                val a = (px ushr 24) and 0xff
                // Luma is weighted by alpha, so transparent pixels map to the blank end of the
                // ramp.
                val v = (luminance(px) * a) / 255
                // The ramp has 10 characters: v=255 gives 9*255/255 = 9 ('@'), and v=0 gives a
                // space.
                val idx = ((ramp.length - 1) * v / 255).coerceIn(0, ramp.length - 1)
                sb.append(ramp[idx])
            }
            sb.append('\n')
        }
        scaled.recycle()
        return sb.toString()
    }

    private fun render(ctx: Context, icon: Icon?): Bitmap? {
        if (icon == null) return null
        // A throw while loading is treated the same as a missing icon.
        val drawable = runCatching { icon.loadDrawable(ctx) }.getOrNull() ?: return null
        // Drawables with no intrinsic size (reported as 0 or less) are drawn at 48x48 instead.
        val w = drawable.intrinsicWidth.takeIf { it > 0 } ?: SIZE
        val h = drawable.intrinsicHeight.takeIf { it > 0 } ?: SIZE
        val full = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, w, h)
        drawable.draw(Canvas(full))
        val scaled = Bitmap.createScaledBitmap(full, SIZE, SIZE, true)
        // createScaledBitmap may return its input when the size already matches. Recycling that
        // would free the result.
        if (scaled != full) full.recycle()
        return scaled
    }

    private fun isOn(px: Int): Boolean {
        val a = (px ushr 24) and 0xff
        if (a < ALPHA_MIN) return false
        return luminance(px) >= LUMA_MIN
    }

    /** Fast integer luma of an ARGB pixel, 0..255. */
    private fun luminance(px: Int): Int {
        val r = (px ushr 16) and 0xff
        val g = (px ushr 8) and 0xff
        val b = px and 0xff
        // The weights add up to 256, so white gives 255*256 ushr 8 = 255.
        return (r * 77 + g * 150 + b * 29) ushr 8
    }
}
