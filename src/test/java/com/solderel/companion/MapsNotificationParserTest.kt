/*
 * Pins down how MapsNotificationParser turns a notification's title, text, subtext and small icon
 * into a NavInstruction. It also covers when the parser gives null, how it names maneuvers, and
 * the text of its debug dump. Every notification carries a small bitmap as its large icon.
 * mapsIcon installs the Maps package in Robolectric's package manager, so a resource icon under
 * that package resolves to a name, and that name is what selects transit parsing.
 */
package com.solderel.companion

import android.app.Notification
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapsNotificationParserTest {

    private val ctx = RuntimeEnvironment.getApplication()

    private fun notification(title: String, text: String, sub: String = "", smallIcon: Icon? = null) =
        Notification.Builder(ctx, "nav")
            .setContentTitle(title).setContentText(text).setSubText(sub)
            .apply { if (smallIcon != null) setSmallIcon(smallIcon) }
            .setLargeIcon(Icon.createWithBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)))
            .build()

    private fun parse(title: String, text: String, sub: String = "", smallIcon: Icon? = null) =
        MapsNotificationParser.parse(ctx, notification(title, text, sub, smallIcon))

    /** A small icon from the Maps package, whose resources Robolectric serves once it is installed. */
    private fun mapsIcon(resId: Int): Icon {
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply { packageName = NavContract.GOOGLE_MAPS_PACKAGE })
        return Icon.createWithResource(NavContract.GOOGLE_MAPS_PACKAGE, resId)
    }

    @Test
    fun parsesTurnByTurn() {
        assertEquals(
            NavInstruction(Maneuver.TURN_LEFT, "Turn left onto Main St", "500 m", "10:49"),
            parse("500 m", "Turn\u00A0left \u200Bonto   Main St", "15 min · 10:49 ETA"),
        )
        // A bare time stands in for the ETA; a title that is no distance is the instruction.
        assertEquals(NavInstruction(Maneuver.STRAIGHT, "Head north", "", "9:05"), parse("Head north", "", "9:05"))
        // "123:456" is no clock time, so the ETA stays empty.
        assertEquals("", parse("0.4 km", "Keep right", "123:456")!!.eta)
    }

    @Test
    fun parsesTransitByTheSmallIconName() {
        // The framework's presence_busy stands in for a Maps icon whose name holds "bus".
        val bus = mapsIcon(android.R.drawable.presence_busy)
        assertEquals(
            NavInstruction(Maneuver.UNKNOWN, "Bus 42 to Central", "", "3 stops"),
            parse("Bus 42 to Central", "3 stops · 10:49", smallIcon = bus),
        )
        // With no separator, the whole text fills that slot.
        assertEquals("Stay on", parse("Ride", "Stay on", smallIcon = bus)!!.eta)
        // Without a title there is no transit step, so the result is null.
        assertNull(parse("", "3 stops", smallIcon = bus))
        // Any other icon name, or one that can't be resolved, is turn-by-turn.
        val other = mapsIcon(android.R.drawable.ic_dialog_info)
        assertEquals(Maneuver.TURN_RIGHT, parse("200 m", "Turn right", smallIcon = other)!!.maneuver)
        val missing = Icon.createWithResource("com.example.absent", android.R.drawable.presence_busy)
        // An icon from an uninstalled package can't be named, so parsing falls back to
        // turn-by-turn, where a title that is no distance becomes the instruction.
        assertEquals("Bus stop", parse("Bus stop", "", smallIcon = missing)!!.instruction)
    }

    @Test
    fun returnsNullWhenThereIsNothingToShow() {
        assertNull(MapsNotificationParser.parse(ctx, Notification().apply { extras = null }))
        assertNull(parse("500 m", "Sensitive notification content hidden"))
        // A "Maps" title with body text gives null, while a bare "Maps" title with a time, below,
        // becomes the instruction.
        assertNull(parse("Maps", "Turn left"))
        // A distance with no instruction text leaves nothing to show.
        assertNull(parse("500 m", ""))
        assertNull(parse("", ""))
        assertEquals("Maps", parse("Maps", "", "10:49")!!.instruction)
    }

    @Test
    fun detectsManeuversInTheirOrder() {
        mapOf(
            "Make a U-turn" to Maneuver.UTURN,
            "Sharp left onto A1" to Maneuver.SHARP_LEFT,
            "Sharp right" to Maneuver.SHARP_RIGHT,
            "Slight left toward Leeds" to Maneuver.SLIGHT_LEFT,
            "Keep right at the fork" to Maneuver.SLIGHT_RIGHT,
            "Turn left toward Leeds" to Maneuver.TURN_LEFT,
            "Right onto Elm St" to Maneuver.TURN_RIGHT,
            "Continue toward A1" to Maneuver.STRAIGHT,
            "Arrive at destination" to Maneuver.UNKNOWN,
        ).forEach { (text, maneuver) -> assertEquals(text, maneuver, MapsNotificationParser.detectManeuver(text)) }
    }

    @Test
    fun dumpsExtrasAndIcons() {
        val n = notification("500 m", "Turn left", "10:49 ETA", mapsIcon(android.R.drawable.presence_busy))
        n.extras.putCharSequence(Notification.EXTRA_BIG_TEXT, "big")
        n.tickerText = "tick"
        // The dump has one key=value line per field, empty ones included as with infoText. A
        // resource icon shows its package, id and resolved name; the bitmap icon shows only its
        // type.
        assertEquals(
            "title=500 m\ntext=Turn left\nsubText=10:49 ETA\nbigText=big\ninfoText=\nticker=tick\n" +
                "smallIcon=RESOURCE pkg=${NavContract.GOOGLE_MAPS_PACKAGE} id=${android.R.drawable.presence_busy} name=presence_busy\n" +
                "largeIcon=type=${Icon.TYPE_BITMAP} (non-resource; likely a rendered bitmap)\n",
            MapsNotificationParser.debugDump(ctx, n),
        )
        assertEquals("(no extras)", MapsNotificationParser.debugDump(ctx, Notification().apply { extras = null }))
    }
}
