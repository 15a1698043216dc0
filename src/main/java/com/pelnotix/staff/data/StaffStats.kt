/*
 * Builds the staff dashboard figures from one JSON object: counters, an optional reply time and
 * rating, and a list of per-day counts for the week.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

data class StaffStats(
    val openChats: Int,
    val unread: Int,
    val waiting: Int,
    val todayMessages: Int,
    val avgFirstReplySeconds: Int?,
    val customers: Int,
    val week: List<DayCount>,
    /** Average rating, or null when absent. */
    val ratingAvg: Double? = null,
    val ratingCount: Int = 0,
    val reviewsWeek: Int = 0,
) {
    companion object {
        /**
         * The first-reply time and average rating use nullable readers, so they can be null,
         * unlike the plain counts.
         */
        fun from(o: JSONObject) = StaffStats(
            openChats = o.int("open_chats"),
            unread = o.int("unread"),
            waiting = o.int("waiting"),
            todayMessages = o.int("today_messages"),
            avgFirstReplySeconds = o.intOrNull("avg_first_reply_seconds"),
            customers = o.int("customers"),
            week = o.arr("week").mapObjects {
                // A null date becomes an empty string, so the entry is kept rather than dropped.
                DayCount(it.str("date") ?: "", it.int("count"))
            },
            ratingAvg = o.doubleOrNull("rating_avg"),
            ratingCount = o.int("rating_count", 0),
            reviewsWeek = o.int("reviews_week", 0),
        )
    }
}
