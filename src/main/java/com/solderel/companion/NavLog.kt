package com.solderel.companion

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// File-backed navigation log in getExternalFilesDir, with a clock-time prefix per entry.
object NavLog {
    private const val FILE = "maps-log.txt"
    private const val MAX_BYTES = 200_000L
    private val ts = SimpleDateFormat("MM-dd HH:mm:ss", Locale.US)

    private fun file(ctx: Context) = File(ctx.getExternalFilesDir(null), FILE)

    /**
     * Serialises appends, which also keeps the shared SimpleDateFormat, not thread-safe, off
     * concurrent threads.
     */
    @Synchronized
    fun append(ctx: Context, entry: String) {
        val f = file(ctx)
        // Start over once the file grows past MAX_BYTES.
        if (f.exists() && f.length() > MAX_BYTES) f.delete()
        f.appendText("[${ts.format(Date())}] $entry\n")
    }

    fun read(ctx: Context): String = file(ctx).let { if (it.exists()) it.readText() else "" }
    fun clear(ctx: Context) { file(ctx).delete() }
    fun path(ctx: Context): String = file(ctx).absolutePath
}
