package com.pelnotix.staff.data

import org.json.JSONObject

/** Chat-list totals: the unread messages across every chat. */
data class ChatCounters(val unreadMessages: Int) {
    companion object {
        val ZERO = ChatCounters(0)

        fun from(o: JSONObject?) = ChatCounters(unreadMessages = int(o, "unread_messages"))
    }
}
