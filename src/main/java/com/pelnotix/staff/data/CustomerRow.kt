package com.pelnotix.staff.data

import org.json.JSONObject

/**
 * A customer list row. conversationId and lastMessageAt are null when absent.
 */
data class CustomerRow(
    val customer: Customer,
    val conversationId: Long?,
    val lastMessageAt: String?,
) {
    companion object {
        /**
         * Customer and row fields are read from the same flat object, not a nested customer
         * object.
         */
        fun from(o: JSONObject) = CustomerRow(
            customer = Customer.from(o),
            conversationId = o.longOrNull("conversation_id"),
            lastMessageAt = o.str("last_message_at"),
        )
    }
}
