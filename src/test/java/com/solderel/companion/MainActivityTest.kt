/*
 * Drives MainActivity through its Robolectric controller and reads results straight off the view
 * tree: the status line, the log text, started intents, the clipboard and toasts. The getters find
 * views by position, taking the status from the root's first child and the log text from inside
 * its fifth, so reordering the layout breaks them. Buttons are found by their string-resource
 * label and clicked. Each test seeds NavLog directly to see how the screen reflects the file.
 */
package com.solderel.companion

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity get() = controller.get()
    private val root get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    private val status get() = (root.getChildAt(0) as TextView).text.toString()
    private val logText get() = ((root.getChildAt(4) as ViewGroup).getChildAt(0) as TextView).text.toString()

    /**
     * Walks the tree depth first, each parent before its children, so filters see every nested
     * view.
     */
    private fun View.all(): Sequence<View> =
        sequenceOf(this) + if (this is ViewGroup) (0 until childCount).asSequence().flatMap { getChildAt(it).all() } else emptySequence()

    private fun click(label: Int) {
        // single fails the test when no button carries the label, or when more than one does.
        root.all().filterIsInstance<Button>().single { it.text == activity.getString(label) }.performClick()
    }

    @Test
    fun statusFollowsNotificationAccessOnEveryResume() {
        controller.setup()
        assertEquals(activity.getString(R.string.status_needs_access), status)
        val listener = ComponentName(activity, MapsListenerService::class.java).flattenToString()
        // Marks the listener enabled by writing its flattened component name into the secure
        // setting; the status is only checked again after a pause and resume.
        Settings.Secure.putString(activity.contentResolver, "enabled_notification_listeners", listener)
        controller.pause().resume()
        assertEquals(activity.getString(R.string.status_ready), status)
    }

    @Test
    fun grantAccessOpensTheListenerSettings() {
        controller.setup()
        click(R.string.grant_access)
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun refreshShowsTheLogOrTheEmptyText() {
        controller.setup()
        assertEquals(activity.getString(R.string.log_empty), logText)
        // The log is written behind the screen's back, and the refresh click is what brings the
        // file's text into view.
        NavLog.append(activity, "POSTED")
        click(R.string.refresh)
        assertEquals(NavLog.read(activity), logText)
    }

    @Test
    fun copyPutsTheLogOrTheFallbackOnTheClipboard() {
        controller.setup()
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        click(R.string.copy_log)
        // With nothing logged, the clipboard still gets a fixed fallback sentence, and the copied
        // toast shows.
        assertEquals("(no Maps notifications captured yet)", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals(activity.getString(R.string.copied), ShadowToast.getTextOfLatestToast())
        NavLog.append(activity, "POSTED")
        click(R.string.copy_log)
        assertEquals(NavLog.read(activity), clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun shareOffersTheLogAsPlainText() {
        controller.setup()
        NavLog.append(activity, "POSTED")
        click(R.string.share_log)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals(NavLog.read(activity), send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun clearEmptiesTheLogAndTheView() {
        controller.setup()
        NavLog.append(activity, "POSTED")
        click(R.string.refresh)
        click(R.string.clear_log)
        assertEquals("", NavLog.read(activity))
        assertEquals(activity.getString(R.string.log_empty), logText)
    }
}
