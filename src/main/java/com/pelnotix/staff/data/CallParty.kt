/*
 * Parses one call participant; CallInfo.from uses it for caller, callee and peer.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

data class CallParty(
    val type: String,
    val id: Long,
    val name: String,
    val avatarUrl: String?,
) {
    companion object {
        fun from(o: JSONObject?): CallParty {
            // A null object gives a placeholder user with id 0 and an empty name.
            if (o == null) return CallParty(type = "user", id = 0L, name = "", avatarUrl = null)
            return CallParty(
                type = o.str("type")?.takeIf { it.isNotBlank() } ?: "user",
                id = o.long("id"),
                name = o.str("name") ?: "",
                avatarUrl = o.str("avatar_url")?.takeIf { it.isNotBlank() },
            )
        }
    }
}
