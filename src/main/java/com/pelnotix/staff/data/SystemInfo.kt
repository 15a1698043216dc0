/*
 * Holds one system event read from JSON; from turns missing event or text into empty strings,
 * keeps actor_key nullable and collects target_keys as strings.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

/** A system event with its text, actor and targets. */
data class SystemInfo(
    val event: String,
    val text: String,
    val actorKey: String?,
    val targetKeys: List<String>,
) {
    companion object {
        fun from(o: JSONObject): SystemInfo = SystemInfo(
            event = o.str("event").orEmpty(),
            text = o.str("text").orEmpty(),
            actorKey = o.str("actor_key"),
            targetKeys = o.arr("target_keys").mapStrings(),
        )
    }
}
