package com.solderel.companion

/**
 * Turn maneuvers, each with a numeric code.
 */
enum class Maneuver(val code: Int) {
    /**
     * Codes are fixed values, independent of declaration order; UNKNOWN is 0.
     */
    UNKNOWN(0),
    STRAIGHT(1),
    SLIGHT_LEFT(2),
    SLIGHT_RIGHT(3),
    TURN_LEFT(4),
    TURN_RIGHT(5),
    SHARP_LEFT(6),
    SHARP_RIGHT(7),
    UTURN(8)
}
