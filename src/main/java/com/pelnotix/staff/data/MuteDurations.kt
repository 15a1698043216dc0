package com.pelnotix.staff.data

/** The mute duration values sent to the mute endpoints. */
object MuteDurations {
    /**
     * These strings are sent to the mute endpoints as they are, so changing one changes the
     * request.
     */
    const val OFF = "off"
    const val H8 = "8h"
    const val WEEK = "1w"
    const val ALWAYS = "always"
}
