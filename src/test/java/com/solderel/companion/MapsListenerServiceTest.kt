/*
 * Feeds MapsListenerService hand-built Maps notifications and checks two things: what reaches the
 * watch through the stub sender's static started and sent lists, and what lands in NavLog. The
 * service relays in the background, so each check first polls until enough dictionaries or log
 * text appear. Payloads are maps keyed 10000 to 10005. The tests cover dropping repeated turns,
 * sending arrow bytes only on change, filtering by package and ongoing flag, and the reset when
 * the journey notification is removed.
 */
package com.solderel.companion

import android.app.Notification
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Icon
import android.os.Process
import android.service.notification.StatusBarNotification
import io.rebble.pebblekit2.client.DefaultPebbleSender
import io.rebble.pebblekit2.common.model.PebbleDictionaryItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapsListenerServiceTest {

    /**
     * Created but never bound; the tests call the listener callbacks directly.
     */
    private val service = Robolectric.buildService(MapsListenerService::class.java).create().get()
    private val sent = DefaultPebbleSender.sent

    @Before
    fun forgetWatch() {
        // The sender's lists live in its companion object and outlast a test, so they are emptied
        // before each one.
        DefaultPebbleSender.started.clear()
        sent.clear()
    }

    private fun sbn(
        text: String,
        id: Int = 1,
        pkg: String = NavContract.GOOGLE_MAPS_PACKAGE,
        ongoing: Boolean = true,
        arrow: Icon? = null,
    ): StatusBarNotification {
        val n = Notification.Builder(service, "nav")
            .setContentTitle("500 m").setContentText(text).setSubText("10:49 ETA")
            .setOngoing(ongoing).setLargeIcon(arrow)
            .build()
        // Of these arguments the tests vary only the package and the id; the removal test shows
        // that a removal is matched by id.
        return StatusBarNotification(pkg, pkg, id, null, 0, 0, n, Process.myUserHandle(), null, 0L)
    }

    /** A 48x48 icon with one white pixel at ([x], 0). */
    private fun arrow(x: Int): Icon = Icon.createWithBitmap(
        Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).apply { setPixel(x, 0, Color.WHITE) }
    )

    /** Waits up to 10 s for the service's background relays to bring [done] about. */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // On timeout this simply returns, and the caller's assertion then reports the failure.
        while (!done() && System.currentTimeMillis() < end) Thread.sleep(10)
    }

    private fun awaitSent(count: Int) {
        await { sent.size >= count }
        // The count must be exact, so a surplus send that has already arrived fails here; this is
        // how dropped duplicates are checked.
        assertEquals(count, sent.size)
    }

    private fun assertLogged(text: String) {
        await { NavLog.read(service).contains(text) }
        assertTrue(NavLog.read(service), NavLog.read(service).contains(text))
    }

    private fun payload(i: Int) = sent[i].also { assertEquals(NavContract.WATCHAPP_UUID, it.first) }.second

    @Test
    fun relaysEachNewTurnAndStartsTheWatchAppOnce() {
        service.onNotificationPosted(sbn("Turn left onto Main St"))
        awaitSent(1)
        assertEquals(listOf(NavContract.WATCHAPP_UUID), DefaultPebbleSender.started)
        // Key 10000 holds the maneuver code, 10001 the instruction, 10002 the title as distance,
        // and 10003 the ETA, with " ETA" stripped from "10:49 ETA".
        assertEquals(
            mapOf(
                10000u to PebbleDictionaryItem.Int32(Maneuver.TURN_LEFT.code),
                10001u to PebbleDictionaryItem.Text("Turn left onto Main St"),
                10002u to PebbleDictionaryItem.Text("500 m"),
                10003u to PebbleDictionaryItem.Text("10:49"),
            ),
            payload(0),
        )
        // A repeat of the last turn is swallowed, so only the Elm St turn makes the second send,
        // and the watch app is not started again.
        service.onNotificationPosted(sbn("Turn left onto Main St"))
        service.onNotificationPosted(sbn("Turn right onto Elm St"))
        awaitSent(2)
        assertEquals(PebbleDictionaryItem.Text("Turn right onto Elm St"), payload(1)[10001u])
        assertEquals(1, DefaultPebbleSender.started.size)
        assertLogged("POSTED\ntitle=500 m\ntext=Turn left onto Main St\n")
        assertLogged("RELAYED -> watch: NavInstruction(maneuver=TURN_RIGHT")
    }

    @Test
    fun ignoresOtherAppsAndClearableOnesAndLogsWhatItCannotParse() {
        service.onNotificationPosted(sbn("Turn left", pkg = "com.example.chat"))
        service.onNotificationPosted(sbn("Turn left", ongoing = false))
        // Neither notification is even logged: the wrong package and the clearable one are dropped
        // before anything is written.
        assertEquals("", NavLog.read(service))
        service.onNotificationPosted(sbn("Sensitive notification content hidden"))
        service.onNotificationPosted(sbn("Turn left"))
        awaitSent(1)
        assertEquals(PebbleDictionaryItem.Text("Turn left"), payload(0)[10001u])
        assertLogged("-> parsed: NULL (parser produced nothing)")
    }

    @Test
    fun sendsTheArrowOnlyWhenItChanges() {
        service.onNotificationPosted(sbn("Turn left", arrow = arrow(10)))
        service.onNotificationPosted(sbn("Turn right", arrow = arrow(10)))
        // The same text with a new arrow still goes out.
        service.onNotificationPosted(sbn("Turn right", arrow = arrow(11)))
        awaitSent(3)
        // arrow(10) sets bit 10, so byte 1 holds 0x20, while arrow(11) gives 0x10. The second send
        // has no 10005 key because its glyph matches the first.
        val first = (payload(0)[10005u] as PebbleDictionaryItem.Bytes).value
        assertEquals(ArrowBitmap.TOTAL, first.size)
        assertEquals(0x20, first[1].toInt())
        assertNull(payload(1)[10005u])
        assertEquals(0x10, (payload(2)[10005u] as PebbleDictionaryItem.Bytes).value[1].toInt())
        assertLogged("ARROW (new glyph) for \"Turn left\":\n     @")
        assertLogged("RELAYED -> watch: NavInstruction(maneuver=TURN_LEFT, instruction=Turn left, distance=500 m, eta=10:49) +arrow(288B)")
    }

    @Test
    fun removingTheJourneyNotificationEndsTheJourney() {
        service.onNotificationPosted(sbn("Turn left"))
        awaitSent(1)
        // A removal with another id is not the journey notification and is ignored.
        service.onNotificationRemoved(sbn("Turn left", id = 2))
        assertFalse(NavLog.read(service).contains("REMOVED"))
        service.onNotificationRemoved(sbn("Turn left"))
        awaitSent(2)
        assertEquals(mapOf(10004u to PebbleDictionaryItem.Int32(1)), payload(1))
        assertLogged("REMOVED -> sending NAV_ENDED")
        // The next journey starts afresh: the same turn is relayed and the watch app started again.
        service.onNotificationPosted(sbn("Turn left"))
        awaitSent(3)
        // The identical payload and the second start show that the removal reset both the
        // duplicate check and the started-app state.
        assertEquals(payload(0), payload(2))
        assertEquals(2, DefaultPebbleSender.started.size)
    }
}
