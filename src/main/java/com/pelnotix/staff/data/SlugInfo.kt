package com.pelnotix.staff.data

import org.json.JSONObject

/**
 * Slug settings: current slug and URL, whether it can be changed (with an
 * optional `reason`), the cooldown and any aliases.
 */
data class SlugInfo(
    val slug: String,
    val url: String,
    val canChange: Boolean,
    val reason: String?,
    val cooldownDays: Int,
    val nextChangeAt: String?,
    val aliases: List<SlugAlias>,
) {
    companion object {
        /**
         * A missing can_change counts as changeable and a missing cooldown_days as 7; slug and url
         * become empty strings rather than null.
         */
        fun from(o: JSONObject) = SlugInfo(
            slug = o.str("slug").orEmpty(),
            url = o.str("url").orEmpty(),
            canChange = o.bool("can_change", true),
            reason = o.str("reason"),
            cooldownDays = o.int("cooldown_days", 7),
            nextChangeAt = o.str("next_change_at"),
            aliases = o.arr("aliases").mapObjects {
                // An alias without a slug is kept with an empty string, and a null expires_at is
                // passed through as is.
                SlugAlias(it.str("slug").orEmpty(), it.str("expires_at"))
            },
        )
    }
}
