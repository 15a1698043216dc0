package com.pelnotix.staff.data

import org.json.JSONObject

/** A reference to a person: id, name and optional avatar. */
data class PersonRef(
    val id: Long,
    val name: String,
    val avatarUrl: String?
) {
    companion object {
        /**
         * A null name becomes an empty string, so name is never null.
         */
        fun from(o: JSONObject) = PersonRef(
            id = o.long("id"),
            name = o.str("name") ?: "",
            avatarUrl = o.str("avatar_url")
        )
    }
}
