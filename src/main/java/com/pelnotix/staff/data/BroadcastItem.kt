/*
 * Holds one broadcast record and builds it from a JSON object whose keys are snake_case versions
 * of the property names. Callers get an instance only through the companion's from factory.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

/**
 * A broadcast message with its audience, content and delivery status.
 * `audienceLabel` may be null.
 */
data class BroadcastItem(
    val id: Long,
    val audience: String,
    val title: String?,
    val body: String,
    val imageUrl: String?,
    val voiceUrl: String?,
    val status: String,
    val recipientsCount: Int,
    val scheduledAt: String?,
    val sentAt: String?,
    val createdByName: String?,
    val createdAt: String,
    val audienceLabel: String? = null,
) {
    companion object {
        /**
         * When str yields null for audience, the factory substitutes "my_customers". Body, status
         * and createdAt fall back to empty strings, so those fields are never null. The remaining
         * optional strings stay null.
         */
        fun from(o: JSONObject) = BroadcastItem(
            id = o.long("id"),
            audience = o.str("audience") ?: "my_customers",
            title = o.str("title"),
            body = o.str("body").orEmpty(),
            imageUrl = o.str("image_url"),
            voiceUrl = o.str("voice_url"),
            status = o.str("status").orEmpty(),
            recipientsCount = o.int("recipients_count"),
            scheduledAt = o.str("scheduled_at"),
            sentAt = o.str("sent_at"),
            createdByName = o.str("created_by_name"),
            createdAt = o.str("created_at").orEmpty(),
            audienceLabel = o.str("audience_label"),
        )
    }
}
