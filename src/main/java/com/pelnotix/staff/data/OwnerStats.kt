/*
 * Turns one JSON object of owner dashboard figures into an immutable OwnerStats snapshot, built in
 * a single pass by the companion factory. Scalar counts are read straight from top-level keys. The
 * nested app object and the week, attention and top_staff arrays are each mapped into their own
 * small value types. Some missing text falls back to empty strings or a placeholder name, so those
 * fields stay non-null.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

/**
 * Owner dashboard statistics.
 */
data class OwnerStats(
    val customers: Int,
    val staffOnline: Int,
    val staffTotal: Int,
    val openChats: Int,
    val unread: Int,
    val todayMessages: Int,
    val week: List<DayCount>,
    val app: AppAdoption,
    val attention: List<AttentionItem>,
    val reportsOpen: Int,
    val ratingAvg: Double?,
    val ratingCount: Int,
    val teamsCount: Int,
    val topStaff: List<TopStaff>
) {
    companion object {
        fun from(o: JSONObject): OwnerStats {
            // The app object is optional: when obj yields null, releasedVersion stays null and the
            // three adoption counts default to 0.
            val app = o.obj("app")
            return OwnerStats(
                customers = o.int("customers"),
                staffOnline = o.int("staff_online"),
                staffTotal = o.int("staff_total"),
                openChats = o.int("open_chats"),
                unread = o.int("unread"),
                todayMessages = o.int("today_messages"),
                week = o.arr("week")
                    .mapObjects { DayCount(it.str("date").orEmpty(), it.int("count")) },
                app = AppAdoption(
                    releasedVersion = app?.str("released_version"),
                    installedStaff = app?.int("installed_staff") ?: 0,
                    totalStaff = app?.int("total_staff") ?: 0,
                    onLatest = app?.int("on_latest") ?: 0
                ),
                attention = o.arr("attention").mapObjects {
                    // A conversation with no customer_display_name is shown as "Guest", while the
                    // staff name and avatar URL stay nullable.
                    AttentionItem(
                        conversationId = it.long("conversation_id"),
                        customerName = it.str("customer_display_name") ?: "Guest",
                        customerAvatarUrl = it.str("customer_avatar_url"),
                        staffName = it.str("staff_name"),
                        waitingMinutes = it.int("waiting_minutes")
                    )
                },
                reportsOpen = o.int("reports_open"),
                ratingAvg = o.doubleOrNull("rating_avg"),
                ratingCount = o.int("rating_count"),
                teamsCount = o.int("teams_count"),
                topStaff = o.arr("top_staff").mapObjects {
                    // Each top_staff entry keeps rating_avg nullable, so a staff member with no
                    // ratings differs from one averaging zero, and a missing name becomes empty
                    // text.
                    TopStaff(
                        id = it.long("id"),
                        name = it.str("name").orEmpty(),
                        avatarUrl = it.str("avatar_url"),
                        verified = it.bool("verified"),
                        ratingAvg = it.doubleOrNull("rating_avg"),
                        ratingCount = it.int("rating_count"),
                        openChats = it.int("open_chats")
                    )
                }
            )
        }
    }
}
