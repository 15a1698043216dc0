/*
 * Models one moderation report built from a server JSON object by Report.from, which fills
 * defaults for absent text fields and decides whether the report targets a person or a group. The
 * computed isGroup and headline read those parsed fields to produce a one-line summary. The
 * companion's reason and status lists and its label functions turn stored codes into display text.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

/** One moderation report. */
data class Report(
    val id: Long,
    val reporterType: String,   // customer | staff — who filed it
    val reason: String,         // rude | spam | scam | inappropriate | other | abusive
    val details: String?,
    val status: String,         // open | reviewing | resolved | dismissed
    val ownerNote: String?,
    val staff: ReportParty?,
    val customer: ReportParty?,
    val conversationId: Long?,
    val messageId: Long?,
        val handledByName: String?,
    val handledAt: String?,
    val createdAt: String,
    val updatedAt: String,
    // Group reports: kind "group" + the target group.
    val kind: String = "direct",
    val groupId: Long? = null,
    val groupName: String? = null,
    val groupDeleted: Boolean = false,
    val groupMessageId: Long? = null,
) {
    /**
     * Depends only on kind, so a report with group fields but kind "direct" is still shown as a
     * direct report.
     */
    val isGroup: Boolean get() = kind == "group"
    /** "<reporter> reported <other party>", or "<reporter> reported the group “<name>”" / "a group". */
    val headline: String get() {
        if (isGroup) {
            // Any reporterType other than "customer" is treated as staff, so the reporter's name
            // is taken from the staff party.
            val who = if (reporterType == "customer") customer?.name ?: "A customer"
                      else staff?.name ?: "A staff member"
            // A null or blank group name falls back to "a group", giving for example "A customer
            // reported a group".
            return "$who reported " + (groupName?.takeIf { it.isNotBlank() }?.let { "the group “$it”" } ?: "a group")
        }
        // The other party is whichever side did not file the report, and missing names fall back
        // to generic words: a customer report with no parties reads "A customer reported a staff
        // member".
        return if (reporterType == "customer")
            "${customer?.name ?: "A customer"} reported ${staff?.name ?: "a staff member"}"
        else
            "${staff?.name ?: "Staff"} reported ${customer?.name ?: "a customer"}"
    }

    companion object {
        /**
         * The two reasons lists differ in one code: "rude" is offered only to customers and
         * "abusive" only to staff.
         */
        val CUSTOMER_REASONS = listOf("rude", "spam", "scam", "inappropriate", "other")
        val STAFF_REASONS = listOf("abusive", "spam", "scam", "inappropriate", "other")
        val STATUSES = listOf("open", "reviewing", "resolved", "dismissed")

        /**
         * Missing fields get defaults: "customer", "other", "open" and empty timestamps. Blank
         * details and owner notes become null. The staff and customer parties are read with
         * different name keys, "name" and "display_name".
         */
        fun from(o: JSONObject): Report {
            // Read once, then used both to infer kind and to fill the group fields.
            val g = o.obj("group")
            // Without a "kind", a report that carries a group object counts as a group report.
            return Report(
                id = o.long("id"),
                reporterType = o.str("reporter_type") ?: "customer",
                reason = o.str("reason") ?: "other",
                details = o.str("details")?.takeIf { it.isNotBlank() },
                status = o.str("status") ?: "open",
                ownerNote = o.str("owner_note")?.takeIf { it.isNotBlank() },
                staff = ReportParty.from(o.obj("staff"), "name"),
                customer = ReportParty.from(o.obj("customer"), "display_name"),
                conversationId = o.longOrNull("conversation_id"),
                messageId = o.longOrNull("message_id"),
                handledByName = o.str("handled_by_name"),
                handledAt = o.str("handled_at"),
                createdAt = o.str("created_at") ?: "",
                updatedAt = o.str("updated_at") ?: "",
                kind = o.str("kind") ?: if (g == null) "direct" else "group",
                groupId = g?.longOrNull("id"),
                groupName = g?.str("name"),
                groupDeleted = g?.bool("deleted") ?: false,
                groupMessageId = o.longOrNull("group_message_id"),
            )
        }

        /**
         * Any unknown code becomes "Other".
         */
        fun reasonLabel(code: String) = when (code) {
            "rude" -> "Rude or disrespectful"
            "abusive" -> "Abusive"
            "inappropriate" -> "Inappropriate"
            "spam" -> "Spam"
            "scam" -> "Scam or fraud"
            else -> "Other"
        }

        /**
         * Unlike reasonLabel, an unrecognised code is returned unchanged, so "archived" stays
         * "archived".
         */
        fun statusLabel(code: String) = when (code) {
            "open" -> "Open"
            "reviewing" -> "Reviewing"
            "resolved" -> "Resolved"
            "dismissed" -> "Dismissed"
            else -> code
        }
    }
}
