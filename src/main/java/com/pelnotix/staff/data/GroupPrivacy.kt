package com.pelnotix.staff.data

import org.json.JSONObject

/**
 * Group conversation privacy settings (flat `send_policy`).
 *
 * `send_policy` (`all` | `admins`) is independent of `members_visible`.
 *
 * `label` is a human-readable sentence ("Only admins can send · …").
 * When it is absent or blank it is derived client-side via [labelFor].
 */
data class GroupPrivacy(
    val preset: String,
    val membersVisible: Boolean,
    val sendPolicy: String,     // "all" | "admins"
    val joinApproval: Boolean,
    val inviteEnabled: Boolean,
    val historyVisible: Boolean,
    val label: String,
) {
    /** True only when admins-only sending is enabled. */
    val adminsOnly: Boolean get() = sendPolicy == "admins"

    companion object {
        /** The selectable presets. "custom" is only derived by [presetFor]. */
        val PRESETS: List<String> = listOf("group", "private", "channel")

        /** Client-side label fallback when the payload has no label. */
        fun labelFor(membersVisible: Boolean, sendPolicy: String): String = when {
            // The combined case must stay first; the single-condition branches below would
            // otherwise match it and drop half the label.
            sendPolicy == "admins" && !membersVisible -> "Only admins can send · Members are hidden"
            sendPolicy == "admins"                    -> "Only admins can send"
            !membersVisible                           -> "Members are hidden"
            else                                      -> "Members can see each other"
        }

        /** Derive the preset from the independent toggle pair. */
        fun presetFor(membersVisible: Boolean, sendPolicy: String): String = when {
            membersVisible && sendPolicy == "all"    -> "group"
            !membersVisible && sendPolicy == "all"   -> "private"
            // Visible members with admins-only sending has no preset of its own, so it falls
            // through to custom.
            !membersVisible && sendPolicy == "admins" -> "channel"
            else                                     -> "custom"
        }

        fun from(o: JSONObject?): GroupPrivacy {
            // A null privacy object parses as all defaults: members visible, everyone sends,
            // preset group, label "Members can see each other".
            val json = o ?: JSONObject()
            val membersVisible = json.bool("members_visible", default = true)
            // Normalize: anything that isn't exactly "admins" collapses to "all".
            val sendPolicy = if (json.str("send_policy") == "admins") "admins" else "all"
            // A blank preset counts as absent. A non-blank server preset is kept even when it does
            // not match the toggles.
            val preset = json.str("preset")?.ifBlank { null } ?: presetFor(membersVisible, sendPolicy)
            return GroupPrivacy(
                preset = preset,
                membersVisible = membersVisible,
                sendPolicy = sendPolicy,
                joinApproval = json.bool("join_approval", default = false),
                inviteEnabled = json.bool("invite_enabled", default = true),
                historyVisible = json.bool("history_visible", default = true),
                label = json.str("label")?.ifBlank { null } ?: labelFor(membersVisible, sendPolicy),
            )
        }
    }
}
