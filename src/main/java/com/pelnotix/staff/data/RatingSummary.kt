package com.pelnotix.staff.data

import org.json.JSONObject

/** Summary of feedback ratings. */
data class RatingSummary(
    /** Average stars, or null when absent. */
    val avg: Double?,
    val count: Int,
    /** Five counts, index 0 = 1-star … index 4 = 5-star (always complete — see [from]). */
    val distribution: List<Int>,
) {
    companion object {
        fun from(o: JSONObject?): RatingSummary {
            // A null summary still yields five zero buckets, keeping the distribution length
            // fixed.
            if (o == null) return RatingSummary(null, 0, List(5) { 0 })
            // Buckets are keyed "1" to "5". For example, {"5": 3} gives [0, 0, 0, 0, 3].
            val dist = o.obj("distribution")
            // Default missing keys to 0 so a partial payload can never mislabel a bar.
            val distribution = (1..5).map { star -> dist?.int(star.toString(), 0) ?: 0 }
            return RatingSummary(o.doubleOrNull("avg"), o.int("count", 0), distribution)
        }
    }
}
