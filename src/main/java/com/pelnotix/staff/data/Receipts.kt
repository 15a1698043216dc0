/*
 * Converts one JSON object into a message's read count, total and reader list, with each read_by
 * element parsed by MemberRef.from.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

data class Receipts(
    val messageId: Long,
    val readCount: Int,
    val total: Int,
    val readBy: List<MemberRef>,
    val partial: Boolean,
) {
    companion object {
        fun from(o: JSONObject) = Receipts(
            messageId = o.long("message_id"),
            readCount = o.int("read_count"),
            total = o.int("total"),
            readBy = o.arr("read_by").mapObjects { MemberRef.from(it) },
            partial = o.bool("partial"),
        )
    }
}
