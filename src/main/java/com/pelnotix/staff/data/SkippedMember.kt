package com.pelnotix.staff.data

import org.json.JSONObject

/** Someone a group call did not add, with why ("limit" when the group is full). */
data class SkippedMember(val key: String, val reason: String) {
    companion object {
        fun from(o: JSONObject) = SkippedMember(key = o.str("key") ?: "", reason = o.str("reason") ?: "")
    }
}
