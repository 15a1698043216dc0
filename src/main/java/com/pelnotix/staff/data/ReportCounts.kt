/*
 * Holds the number of reports in each of the four statuses, read from JSON by from and queried by
 * forStatus.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

/** Report counts per status. */
data class ReportCounts(val open: Int, val reviewing: Int, val resolved: Int, val dismissed: Int) {
    /**
     * Any other status yields the sum of all four, for example 2+1+4+0 = 7.
     */
    fun forStatus(status: String) = when (status) {
        "open" -> open; "reviewing" -> reviewing; "resolved" -> resolved; "dismissed" -> dismissed
        else -> open + reviewing + resolved + dismissed
    }
    companion object {
        /**
         * A null object gives all zeros.
         */
        fun from(o: JSONObject?) = ReportCounts(
            o?.int("open") ?: 0, o?.int("reviewing") ?: 0,
            o?.int("resolved") ?: 0, o?.int("dismissed") ?: 0,
        )
    }
}
