/*
 * Models one customer conversation parsed from JSON, with a derived resolved flag and a sort time
 * that prefers the last message's timestamp over the update time.
 */
package com.pelnotix.staff.data

import com.pelnotix.staff.util.Fmt
import org.json.JSONObject

data class Conversation(
    val id: Long,
    val customer: Customer,
    val staff: Staff?,
    val lastMessage: ChatLastMessage?,
    val unread: Int,
    val waiting: Boolean,
    val status: String,     // "open" | "resolved"
    val updatedAt: String,
    val pinned: Boolean = false,
    val resolvedAt: String? = null,
    val muted: Boolean? = null,    // null when the server omits it
    val mutedUntil: String? = null
) {
    /**
     * Any status other than exactly resolved, including the default open, counts as not resolved.
     */
    val resolved get() = status == "resolved"

    /** Last message time in epoch-ms when positive, otherwise the
     *  parsed `updatedAt`. */
    val sortMs: Long
        get() = lastMessage?.atMs?.takeIf { it > 0 } ?: Fmt.parseIso(updatedAt)

    companion object {
        // A missing customer object is parsed from an empty JSONObject, and a missing staff or
        // last_message gives null; muted uses boolOrNull, so an absent value stays null instead of
        // becoming false.
        fun from(o: JSONObject) = Conversation(
            id = o.long("id"),
            customer = Customer.from(o.obj("customer") ?: JSONObject()),
            staff = o.obj("staff")?.let(Staff::from),
            lastMessage = o.obj("last_message")?.let(ChatLastMessage::from),
            unread = o.int("unread"),
            waiting = o.bool("waiting"),
            status = o.str("status") ?: "open",
            updatedAt = o.str("updated_at") ?: "",
            pinned = o.bool("pinned"),
            resolvedAt = o.str("resolved_at"),
            muted = o.boolOrNull("muted"),
            mutedUntil = o.str("muted_until")
        )
    }
}
