/*
 * Builds the whole screen in code: a status line, a button that opens the system
 * notification-listener settings, a row of log buttons and a monospace, selectable log view. Log
 * text always comes from NavLog. onResume re-checks listener access and reloads the log, so
 * changes made in Settings show on return. The on-screen view and the copy/share actions use
 * different placeholders for an empty log.
 */
package com.solderel.companion

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.provider.Settings
import android.text.method.ScrollingMovementMethod
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows notification-listener status, a button to grant access, and the persistent in-app
 * debug log with refresh, copy, share and clear buttons.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Both views are lateinit and are assigned in onCreate, which runs before onResume first
     * touches them.
     */
    private lateinit var status: TextView
    private lateinit var logView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val density = resources.displayMetrics.density

        // 16dp converted to pixels; at density 2.0 this gives 32px on every side.
        val pad = (16 * density).toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }

        status = TextView(this).apply { textSize = 14f }.also { root.addView(it) }

        root.addView(Button(this).apply {
            text = getString(R.string.grant_access)
            setOnClickListener { startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) }
        })

        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        row.addView(Button(this).apply {
            text = getString(R.string.refresh)
            setOnClickListener { refreshLog() }
        })
        row.addView(Button(this).apply {
            text = getString(R.string.copy_log)
            setOnClickListener { copyLog() }
        })
        row.addView(Button(this).apply {
            text = getString(R.string.share_log)
            setOnClickListener { shareLog() }
        })
        row.addView(Button(this).apply {
            text = getString(R.string.clear_log)
            setOnClickListener {
                // The view is reloaded after clearing so it shows the empty placeholder instead of
                // the stale text.
                NavLog.clear(this@MainActivity)
                refreshLog()
            }
        })
        root.addView(row)

        root.addView(TextView(this).apply { text = getString(R.string.log_hint); textSize = 12f })
        logView = TextView(this).apply {
            typeface = Typeface.MONOSPACE
            textSize = 11f
            setTextIsSelectable(true)
            movementMethod = ScrollingMovementMethod()
        }
        root.addView(ScrollView(this).apply {
            addView(logView)
            // Height 0 with weight 1 lets the scroll view take all vertical space left below the
            // controls.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
            )
        })

        setContentView(root)
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, because the user may toggle access in Settings and return here.
        val ok = isNotificationAccessGranted()
        status.text = getString(if (ok) R.string.status_ready else R.string.status_needs_access)
        refreshLog()
    }

    private fun refreshLog() {
        val text = NavLog.read(this)
        // Whitespace-only log text also counts as blank and shows the log_empty resource.
        logView.text = if (text.isBlank()) getString(R.string.log_empty) else text
    }

    /**
     * Copy and share use this literal fallback, not the log_empty resource shown on screen.
     */
    private fun currentLog(): String =
        NavLog.read(this).ifBlank { "(no Maps notifications captured yet)" }

    private fun copyLog() {
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("Pebble Maps Nav log", currentLog()))
        Toast.makeText(this, R.string.copied, Toast.LENGTH_SHORT).show()
    }

    private fun shareLog() {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "Pebble Maps Nav log")
            putExtra(Intent.EXTRA_TEXT, currentLog())
        }
        startActivity(Intent.createChooser(send, getString(R.string.share_log)))
    }

    private fun isNotificationAccessGranted(): Boolean {
        // A missing setting becomes an empty string, so the check yields false. The match is a
        // substring test on the package name.
        val enabled = Settings.Secure.getString(contentResolver, "enabled_notification_listeners") ?: ""
        return enabled.contains(packageName)
    }
}
