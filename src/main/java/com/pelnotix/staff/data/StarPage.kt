package com.pelnotix.staff.data

import org.json.JSONObject

/** A page of starred items; a blank cursor is treated as no further page. */
data class StarPage(val items: List<StarItem>, val nextCursor: String?) {
    companion object {
        /**
         * nextCursor is never blank, so a null check alone decides whether paging ends.
         */
        fun from(o: JSONObject) = StarPage(
            items = o.arr("items").mapObjects { StarItem.from(it) },
            nextCursor = o.str("next_cursor")?.takeIf { it.isNotBlank() },
        )
    }
}
