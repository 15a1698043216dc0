/*
 * Parses a group reference from JSON; a null name becomes empty and a null color gets a fixed
 * default.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

/** Compact reference to a group. */
data class GroupRef(val id: Long, val name: String, val color: String) {
    companion object {
        fun from(o: JSONObject) = GroupRef(
            id = o.long("id"),
            name = o.str("name").orEmpty(),
            color = o.str("color") ?: "#0E7A6D",
        )
    }
}
