/*
 * Builds a Team from a server JSON object, turning each entry of its members array into a
 * TeamMember through TeamMember.from.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

data class Team(
    val id: Long,
    val name: String,
    val color: String,
    val members: List<TeamMember>,
    val customersCount: Int,
    val openChats: Int,
    val ratingAvg: Double?,
    val ratingCount: Int
) {
    companion object {
        /**
         * A null name becomes an empty string and a null color becomes a fixed default hex colour;
         * ratingAvg alone may stay null, unlike the counts.
         */
        fun from(o: JSONObject) = Team(
            id = o.long("id"),
            name = o.str("name") ?: "",
            color = o.str("color") ?: "#0E7A6D",
            members = o.arr("members").mapObjects { TeamMember.from(it) },
            customersCount = o.int("customers_count"),
            openChats = o.int("open_chats"),
            ratingAvg = o.doubleOrNull("rating_avg"),
            ratingCount = o.int("rating_count")
        )
    }
}
