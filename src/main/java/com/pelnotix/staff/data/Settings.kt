package com.pelnotix.staff.data

import org.json.JSONObject

/** The business's app settings sent with the session (login, join and /me). */
data class Settings(
    val businessName: String,
    val tone: String,
    val groupsEnabled: Boolean,
    val maxGroupMembers: Int,
    val reviewsEnabled: Boolean,
    val fileExts: List<String>,
    val maxFileMb: Int,
) {
    companion object {
        fun from(o: JSONObject) = Settings(
            businessName = o.str("business_name") ?: "",
            tone = o.str("tone") ?: "chime",
            groupsEnabled = o.bool("groups_enabled", true),
            maxGroupMembers = o.int("max_group_members", 256),
            reviewsEnabled = o.bool("reviews_enabled", true),
            fileExts = o.arr("file_exts").mapStrings().map { it.trim().lowercase() }.filter { it.isNotEmpty() },
            maxFileMb = o.int("max_file_mb", 10),
        )

        /** What applies before the server has sent any settings. */
        fun default_() = from(JSONObject())
    }
}
