/*
 * Turns an optional JSON object into a report participant, or null when there is no object.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

data class ReportParty(val id: Long, val name: String, val avatarUrl: String?, val countryCode: String?) {
    companion object {
        fun from(o: JSONObject?, nameKey: String): ReportParty? {
            if (o == null) return null
            // The name falls back from nameKey to name to display_name, then to an empty string.
            return ReportParty(
                id = o.long("id"),
                name = o.str(nameKey) ?: o.str("name") ?: o.str("display_name") ?: "",
                avatarUrl = o.str("avatar_url"),
                countryCode = o.str("country_code"),
            )
        }
    }
}
