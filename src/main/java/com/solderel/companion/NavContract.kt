/*
 * Holds the constants this app shares: the Google Maps package name, the watchapp UUID, and six
 * distinct AppMessage keys numbered 10000 through 10005.
 */
package com.solderel.companion

import java.util.UUID

object NavContract {
    const val GOOGLE_MAPS_PACKAGE = "com.google.android.apps.maps"

    val WATCHAPP_UUID: UUID = UUID.fromString("fd34964f-85ed-47ce-8007-79e06c343bf7")

    // AppMessage keys
    const val KEY_MANEUVER   = 10000
    const val KEY_INSTRUCT   = 10001
    const val KEY_DISTANCE   = 10002
    const val KEY_ETA        = 10003
    const val KEY_NAV_ENDED  = 10004
    const val KEY_ARROW      = 10005
}
