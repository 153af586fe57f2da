/*
 * Checks NavLog's file location, its time-stamped append, read and clear, and its restart once the
 * file grows too large.
 */
package com.solderel.companion

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NavLogTest {

    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Matches the bracketed stamp of five two-digit fields that starts each entry.
     */
    private val stamp = """\[\d\d-\d\d \d\d:\d\d:\d\d]"""

    @Test
    fun appendsTimeStampedEntriesReadsAndClears() {
        assertEquals(File(ctx.getExternalFilesDir(null), "maps-log.txt").absolutePath, NavLog.path(ctx))
        assertEquals("", NavLog.read(ctx))
        NavLog.append(ctx, "first")
        NavLog.append(ctx, "second")
        assertTrue(NavLog.read(ctx), Regex("$stamp first\n$stamp second\n").matches(NavLog.read(ctx)))
        NavLog.clear(ctx)
        assertEquals("", NavLog.read(ctx))
    }

    @Test
    fun startsOverPastMaxBytes() {
        NavLog.append(ctx, "x".repeat(199_970))
        // The first entry takes 17 + 199,970 + 1 = 199,988 bytes, and "kept" brings the file to
        // 200,010. The size is checked before writing, so only the third append starts the file
        // afresh.
        NavLog.append(ctx, "kept")
        assertTrue(NavLog.read(ctx).endsWith(" kept\n"))
        NavLog.append(ctx, "after")
        assertTrue(NavLog.read(ctx), Regex("$stamp after\n").matches(NavLog.read(ctx)))
    }
}
