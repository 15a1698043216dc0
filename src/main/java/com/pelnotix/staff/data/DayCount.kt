package com.pelnotix.staff.data

/** A count for one date. */
data class DayCount(
    val date: String,
    val count: Int,
)
