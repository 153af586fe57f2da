package com.solderel.companion

import android.app.Notification
import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Icon
import android.os.Bundle

/**
 * Parses Google Maps navigation notifications into [NavInstruction]s.
 *
 * Transit notifications are recognised by the resource entry name of the small icon;
 * everything else is treated as turn-by-turn navigation built from the title, text and
 * sub-text extras.
 */
object MapsNotificationParser {

    /**
     * Returns null when there is nothing to show: no extras, hidden content, a bare "Maps" title
     * without sub-text, a transit notification without title, or no usable instruction text.
     */
    fun parse(ctx: Context, notification: Notification): NavInstruction? {
        val extras = notification.extras ?: return null
        val title = extras.text(Notification.EXTRA_TITLE)
        val text = extras.text(Notification.EXTRA_TEXT)
        val sub = extras.text(Notification.EXTRA_SUB_TEXT)

        if (text.equals(SENSITIVE_HIDDEN, ignoreCase = true)) {
            return null
        }
        // A title of exactly "Maps" with blank sub-text would otherwise become an instruction
        // reading "Maps".
        if (title == "Maps" && sub.isBlank()) {
            return null
        }

        // A resource-backed small icon whose name mentions a transit mode marks a transit notification.
        val iconName = smallIconName(ctx, notification)
        if (iconName != null) {
            // Substring match on the lowercased entry name, so "ic_bus_24dp" counts as transit
            // through "bus".
            val isTransit = TRANSIT_ICON_KEYWORDS.any { iconName.lowercase().contains(it) }
            if (isTransit) {
                // Transit: show the title as the instruction and the progress part of the
                // text (everything before " · ") in the ETA slot.
                if (title.isBlank()) return null
                // "3 stops · 10:49" gives "3 stops"; text without " · " is kept whole.
                val progress = text.substringBefore(" · ").trim()
                return NavInstruction(
                    maneuver   = Maneuver.UNKNOWN,
                    instruction = title,
                    distance    = "",
                    eta         = progress,
                )
            }
        }

        // A title such as "500 m" is the distance to the next maneuver, and the instruction then
        // has to come from the text.
        val titleIsDistance = DISTANCE_RE.matches(title.trim())
        val distance = if (titleIsDistance) title.trim() else ""
        val instruction = when {
            text.isNotBlank() -> text
            // With blank text, a title that is only a distance or is empty gives nothing to show.
            titleIsDistance || title.isBlank() -> return null
            else -> title
        }
        // The ETA lives in the sub-text; fall back to a bare "HH:MM" when there is no " ETA" suffix.
        val etaMatch = ETA_RE.find(sub)
        // "15 min · 10:49 ETA" gives "10:49", a bare "10:49" gives the same, and neither gives "".
        val eta = etaMatch?.groupValues?.get(1) ?: ETA_TIME_RE.find(sub)?.value ?: ""

        return NavInstruction(
            maneuver    = detectManeuver(instruction),
            instruction = instruction,
            distance    = distance,
            eta         = eta,
        )
    }

    // Simple fuzzy maneuver detection from the instruction string.
    fun detectManeuver(instructionRaw: String): Maneuver {
        val s = instructionRaw.lowercase()
        // Order matters: "slight left toward X" must hit SLIGHT_LEFT before "left toward", and
        // STRAIGHT comes last because "toward" also appears in turn instructions.
        return when {
            "u-turn"   in s || "u turn"  in s || "make a u" in s -> Maneuver.UTURN
            "sharp left"  in s                                    -> Maneuver.SHARP_LEFT
            "sharp right" in s                                    -> Maneuver.SHARP_RIGHT
            "slight left"  in s || "keep left"  in s || "bear left"  in s -> Maneuver.SLIGHT_LEFT
            "slight right" in s || "keep right" in s || "bear right" in s -> Maneuver.SLIGHT_RIGHT
            "turn left"  in s || "left onto"  in s || "left toward"  in s || "left at"  in s -> Maneuver.TURN_LEFT
            "turn right" in s || "right onto" in s || "right toward" in s || "right at" in s -> Maneuver.TURN_RIGHT
            "continue"   in s || "straight" in s || "head " in s || "toward" in s      -> Maneuver.STRAIGHT
            else -> Maneuver.UNKNOWN
        }
    }

    // Diagnostic helper.
    fun debugDump(ctx: Context, notification: Notification): String = buildString {
        // This return leaves debugDump itself, so the result is just "(no extras)".
        val e = notification.extras ?: return "(no extras)"
        append("title=${e.text(Notification.EXTRA_TITLE)}\n")
        append("text=${e.text(Notification.EXTRA_TEXT)}\n")
        append("subText=${e.text(Notification.EXTRA_SUB_TEXT)}\n")
        append("bigText=${e.text(Notification.EXTRA_BIG_TEXT)}\n")
        append("infoText=${e.text(Notification.EXTRA_INFO_TEXT)}\n")
        append("ticker=${notification.tickerText ?: ""}\n")
        append("smallIcon=${describeIcon(ctx, notification.smallIcon)}\n")
        append("largeIcon=${describeIcon(ctx, notification.getLargeIcon())}\n")
    }

    private fun describeIcon(ctx: Context, icon: Icon?): String {
        if (icon == null) return "null"
        val type = runCatching { icon.type }.getOrDefault(-1)
        if (type != Icon.TYPE_RESOURCE) return "type=$type (non-resource; likely a rendered bitmap)"
        val resId = runCatching { icon.javaClass.getMethod("getResId").invoke(icon) as Int }.getOrDefault(0)
        val pkg = runCatching { icon.javaClass.getMethod("getResPackage").invoke(icon) as? String }.getOrNull()
        val name = resolveResName(ctx, pkg, resId)
        return "RESOURCE pkg=$pkg id=$resId name=$name"
    }

    // Resource-backed small-icon name, or null when the icon is not a resource or its
    // name can't be resolved.
    private fun smallIconName(ctx: Context, notification: Notification): String? {
        val icon = notification.smallIcon ?: return null
        if (runCatching { icon.type }.getOrDefault(-1) != Icon.TYPE_RESOURCE) return null
        // Any reflection failure yields 0, which is then treated as a non-resource icon.
        val resId = runCatching { icon.javaClass.getMethod("getResId").invoke(icon) as Int }
            .getOrDefault(0)
        if (resId == 0) return null
        val pkg = runCatching { icon.javaClass.getMethod("getResPackage").invoke(icon) as? String }
            .getOrNull()
        val name = resolveResName(ctx, pkg, resId)
        // Drops resolveResName's failure markers so they can never match a transit keyword.
        return if (name == "?" || name.startsWith("unresolved(")) null else name
    }

    // Resolves against the owning package's resources, or our own when the package is
    // missing or is this app.
    private fun resolveResName(ctx: Context, pkg: String?, resId: Int): String {
        if (resId == 0) return "?"
        return try {
            // A null or empty package is looked up in this app's own resources.
            val res: Resources = if (pkg.isNullOrEmpty() || pkg == ctx.packageName) {
                ctx.resources
            } else {
                // Throws when the package is not installed; the catch below turns that into
                // "unresolved(...)".
                ctx.packageManager.getResourcesForApplication(pkg)
            }
            // Returns the bare entry name, e.g. "ic_bus", without the type or package prefix.
            res.getResourceEntryName(resId)
        } catch (t: Throwable) {
            "unresolved(${t.javaClass.simpleName})"
        }
    }

    private fun Bundle.text(key: String): String {
        val cs = getCharSequence(key) ?: return ""
        return cs.toString()
            .replace(ZERO_WIDTH_RE, "")
            .replace('\u00A0', ' ')
            .replace(WHITESPACE_RE, " ")
            .trim()
    }

    // Distance token such as "500 m", "0.4 km", "120 ft", "0.07 mi".
    private val DISTANCE_RE = Regex("""^\d+(?:[.,]\d+)?\s?(?:ft|mi|yd|m|km)$""", RegexOption.IGNORE_CASE)

    // ETA in the form "10:49 ETA"; ETA_TIME_RE is the bare "HH:MM" fallback.
    private val ETA_RE         = Regex("""(\d{1,2}:\d{2})\s*ETA""", RegexOption.IGNORE_CASE)
    /**
     * The word boundaries stop a match inside longer digit runs such as "123:456".
     */
    private val ETA_TIME_RE    = Regex("""\b\d{1,2}:\d{2}\b""")

    // Small-icon name keywords that mark a transit notification.
    private val TRANSIT_ICON_KEYWORDS = listOf("subway", "bus", "train", "tram", "rail",
                                               "ferry",  "transit")

    // Bundle.text collapses ZERO_WIDTH + NBSP + whitespace runs so every RE sees clean text.
    private val ZERO_WIDTH_RE = Regex("[\u200B\u200C\u200D\uFEFF]")
    private val WHITESPACE_RE = Regex("""\s+""")

    // Text shown when the system hides sensitive notification content.
    private const val SENSITIVE_HIDDEN = "Sensitive notification content hidden"
}
