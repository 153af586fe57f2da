package com.solderel.companion

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import io.rebble.pebblekit2.client.DefaultPebbleSender
import io.rebble.pebblekit2.common.model.PebbleDictionaryItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

class MapsListenerService : NotificationListenerService() {

    // Background scope for I/O work, limited to one coroutine at a time so
    // relays reach the watch in the order they were posted.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))

    private lateinit var sender: DefaultPebbleSender

    // Track whether we've already launched the watch app so we don't repeat
    // startAppOnTheWatch. Replaced by a fresh flag on REMOVED, so a relay still
    // starting the app for the ended journey sets only that journey's flag.
    private var launchedApp = AtomicBoolean(false)

    // Last nav data we relayed. Maps re-posts the ongoing notification with
    // identical instruction text; this lets such re-posts be skipped instead
    // of relayed again. Cleared on REMOVED, so the next journey relays fresh.
    private var lastSent: NavInstruction? = null
    private var navKey: String? = null
    // Bytes of the last arrow bitmap seen; the arrow is uploaded only when
    // this changes.
    private var lastArrow: ByteArray? = null

    override fun onCreate() {
        super.onCreate()
        sender = DefaultPebbleSender(this)
    }

    override fun onDestroy() {
        sender.close()
        scope.cancel()
        super.onDestroy()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (sbn.packageName != NavContract.GOOGLE_MAPS_PACKAGE) return
        if (!sbn.isOngoing) return

        val notification = sbn.notification

        val dump = MapsNotificationParser.debugDump(this, notification)
        Log.d(TAG, "Maps notification:\n$dump")
        val parsed = MapsNotificationParser.parse(this, notification)
        // Logged before the null check so posts the parser rejects still show up in the log.
        NavLog.append(this, buildString {
            append("POSTED\n")
            append(dump)
            append("-> parsed: ").append(parsed ?: "NULL (parser produced nothing)")
                .append("\n")
        })

        if (parsed == null) return
        // Set only after a successful parse, so removing an unparsed notification cannot trigger
        // NAV_ENDED.
        navKey = sbn.key

        // Upload the nav arrow only when it changes: otherwise the frame
        // carries just the instruction fields.
        val arrow = ArrowBitmap.fromIcon(this, notification.getLargeIcon())
        // contentEquals is false against a null lastArrow, so the first arrow of a journey counts
        // as a change, while a post with no decodable icon never does.
        val arrowChanged = arrow != null && !arrow.contentEquals(lastArrow)

        // Relay when the instruction changed OR the arrow changed, so a new
        // heading at the same distance still gets through. Identical
        // re-posts are swallowed here.
        if (parsed == lastSent && !arrowChanged) return

        // A turn-arrow is changing: log an ASCII view of the new glyph so it
        // can be checked visually.
        if (arrowChanged) {
            ArrowBitmap.ascii(this, notification.getLargeIcon())?.let {
                NavLog.append(this, "ARROW (new glyph) for \"${parsed.instruction}\":\n$it")
            }
        }

        // Recorded before the relay runs, so a failed relay of this instruction is not retried by
        // an identical re-post; only a new instruction or arrow sends again.
        lastSent = parsed
        // A post without an icon keeps the previous bytes, so a later identical arrow is not
        // uploaded again.
        if (arrow != null) lastArrow = arrow

        // Only send the arrow on the frame that carries the change.
        relay(parsed, if (arrowChanged) arrow else null)
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        if (sbn.packageName != NavContract.GOOGLE_MAPS_PACKAGE) return
        // Only removing the notification that last parsed ends the journey; other Maps
        // notifications going away leave the state untouched.
        if (sbn.key != navKey) return
        navKey = null
        lastSent = null
        lastArrow = null
        launchedApp = AtomicBoolean(false)
        NavLog.append(this, "REMOVED -> sending NAV_ENDED")

        // Journey over: send the nav-ended trigger to the watch app.
        scope.launch {
            try {
                // KEY_NAV_ENDED travels alone here; it is never part of the instruction payload in
                // relay.
                sender.sendDataToPebble(
                    NavContract.WATCHAPP_UUID,
                    mapOf(NavContract.KEY_NAV_ENDED.toUInt() to PebbleDictionaryItem.Int32(1))
                )
            } catch (t: Throwable) {
                Log.w(TAG, "nav-ended relay failed", t)
            }
        }
    }

    private fun relay(nav: NavInstruction, arrow: ByteArray?) {
        Log.d(TAG, "Relaying: $nav arrow=${arrow?.size ?: "unchanged"}")
        // Taken here, on the main thread, so the relay keeps the flag of the journey it belongs to.
        val launchedApp = launchedApp
        scope.launch {
            runCatching {
                // Launch the watch app on the first relay of a journey.
                if (!launchedApp.get()) {
                    sender.startAppOnTheWatch(NavContract.WATCHAPP_UUID)
                    // Set only after the start call returns without throwing, so a failed launch
                    // is retried on the next relay.
                    launchedApp.set(true)
                }
                val payload = buildMap<UInt, PebbleDictionaryItem> {
                    put(NavContract.KEY_MANEUVER.toUInt(), PebbleDictionaryItem.Int32(nav.maneuver.code))
                    put(NavContract.KEY_INSTRUCT.toUInt(), PebbleDictionaryItem.Text(nav.instruction))
                    put(NavContract.KEY_DISTANCE.toUInt(), PebbleDictionaryItem.Text(nav.distance))
                    put(NavContract.KEY_ETA.toUInt(), PebbleDictionaryItem.Text(nav.eta))
                    // Only sent when the arrow changed (see onNotificationPosted).
                    if (arrow != null) put(NavContract.KEY_ARROW.toUInt(), PebbleDictionaryItem.Bytes(arrow))
                }
                sender.sendDataToPebble(NavContract.WATCHAPP_UUID, payload)
            }.onFailure { t ->
                Log.w(TAG, "relay failed", t)
                NavLog.append(this@MapsListenerService, "RELAY FAILED: ${t.message}")
            }.onSuccess {
                NavLog.append(
                    this@MapsListenerService,
                    "RELAYED -> watch: $nav" +
                        (arrow?.let { " +arrow(${it.size}B)" } ?: "")
                )
            }
        }
    }

    companion object {
        private const val TAG = "MapsListener"
    }
}
