package com.solderel.companion

// Shared parser output type (see MapsNotificationParser.parse)
data class NavInstruction(
    val maneuver: Maneuver,
    val instruction: String,
    val distance: String,
    val eta: String,
)
