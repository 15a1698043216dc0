package com.pelnotix.staff.data

import org.json.JSONObject

/**
 * One forward recipient: a `kind` (falling back to "direct") and its `id`.
 */
data class ForwardTarget(val kind: String, val id: Long) {
    /**
     * Writes the same kind and id keys that from reads, so targets round-trip.
     */
    fun toJson(): JSONObject = JSONObject().put("kind", kind).put("id", id)

    companion object {
        fun from(o: JSONObject) = ForwardTarget(str(o, "kind") ?: "direct", long(o, "id"))
    }
}
