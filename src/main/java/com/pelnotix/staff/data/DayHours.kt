package com.pelnotix.staff.data

/** One day row in the hours page (name key + open flag + times). */
data class DayHours(val key: String, val on: Boolean, val open: String, val close: String)
