/*
 * Maps privacy preset keys to on-screen text: a full title, a short label and a one-line
 * explanation. Each function falls back to the plain group wording for any key other than channel,
 * private or custom.
 */
package com.pelnotix.staff.ui.groupchat

import com.pelnotix.staff.data.GroupPrivacy

/** Labels and explanations for the group privacy presets. */
object GroupInfoPresets {
    /**
     * The display order is taken as-is from GroupPrivacy.PRESETS.
     */
    val ORDER = GroupPrivacy.PRESETS

    fun title(preset: String) = when (preset) {
        "channel" -> "Channel"
        "private" -> "Private group"
        "custom" -> "Custom"
        else -> "Group"
    }

    /** The short label for a preset. */
    fun short_(preset: String) = when (preset) {
        "channel" -> "Channel"
        "private" -> "Private"
        "custom" -> "Custom"
        else -> "Group"
    }

    /**
     * An unknown key gets the open-group explanation.
     */
    fun description(preset: String) = when (preset) {
        "channel" -> "Only admins send. Members read and react, and do not see each other."
        "private" -> "Customers do not see each other. Everyone can send messages."
        "custom" -> "Your own mix of the settings below."
        else -> "Everyone sees who is in the group and can send messages."
    }
}
