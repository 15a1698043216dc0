package com.pelnotix.staff.data

import org.json.JSONObject

/** One owner-group table row. The creator name/avatar resolve from the embedded
 * `creator` object; the name falls back to the group's creator name. */
data class OwnerGroupRow(
    val group: GroupInfo,
    val creatorName: String?,
    val creatorAvatarUrl: String?,
    /** Number of open reports against this group. */
    val reportsOpen: Int,
) {
    companion object {
        fun from(o: JSONObject): OwnerGroupRow {
            val g = GroupInfo.from(o)
            val creator = o.obj("creator")
            // The embedded creator's name wins; the group's creatorName is used when creator or
            // its name is missing.
            val name = creator?.str("name") ?: g.creatorName
            // A blank avatar URL becomes null, so callers only test for null. The name gets no
            // blank check.
            val avatar = creator?.str("avatar_url")?.takeIf { it.isNotBlank() }
            val openReports = o.int("reports_open")
            return OwnerGroupRow(
                group = g,
                creatorName = name,
                creatorAvatarUrl = avatar,
                reportsOpen = openReports,
            )
        }
    }
}
