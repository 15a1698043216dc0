package com.pelnotix.staff.ui.owner

import com.pelnotix.staff.data.DayHours
import com.pelnotix.staff.data.OwnerSettings

/**
 * Editable copy of [OwnerSettings] backing the owner settings form. Numeric settings that are
 * typed in are kept as text; `volume` stays a float for the slider.
 */
data class OwnerSettingsDraft(
    // Identity
    val businessName: String,
    // Chat behavior
    val defaultWelcome: String,
    val starters: List<String>,
    val awayMessage: String,
    val hoursEnabled: Boolean,
    val timezone: String,
    val days: List<DayHours>,
    // Reply style
    val tone: String,
    val volume: Float,
    // Media
    val allowImages: Boolean,
    val allowVoice: Boolean,
    val maxImageMb: String,
    val maxVoiceSeconds: String,
    // Lead forms
    val signupPrompt: Boolean,
    val reviewsEnabled: Boolean,
    // Identity (cooldown)
    val slugCooldownDays: String,
    // Install page
    val publicInstallPage: Boolean,
    // Files, groups and calls
    val allowFiles: Boolean = true,
    val maxFileMb: String = "20",
    val groupsEnabled: Boolean = true,
    val callsEnabled: Boolean = true,
    val requireInstallPush: Boolean = true,
) {
    companion object {
        /**
         * Every field is copied explicitly, including those with constructor defaults, so saved
         * values always win over the defaults. Numbers become their toString text for editing, and
         * starters come from defaultStarters. Apart from the volume clamp, a fresh draft mirrors
         * the saved settings field for field, so it differs from its source only when the saved
         * volume lay outside [0, 1].
         */
        fun from(s: OwnerSettings): OwnerSettingsDraft = OwnerSettingsDraft(
            businessName = s.businessName,
            defaultWelcome = s.defaultWelcome,
            starters = s.defaultStarters,
            awayMessage = s.awayMessage,
            hoursEnabled = s.hoursEnabled,
            timezone = s.timezone,
            days = s.days,
            tone = s.tone,
            // Out-of-range saved values are pulled into [0, 1] for the slider.
            volume = s.volume.toFloat().coerceIn(0f, 1f),
            allowImages = s.allowImages,
            allowVoice = s.allowVoice,
            maxImageMb = s.maxImageMb.toString(),
            maxVoiceSeconds = s.maxVoiceSeconds.toString(),
            signupPrompt = s.signupPrompt,
            reviewsEnabled = s.reviewsEnabled,
            slugCooldownDays = s.slugCooldownDays.toString(),
            publicInstallPage = s.publicInstallPage,
            allowFiles = s.allowFiles,
            maxFileMb = s.maxFileMb.toString(),
            groupsEnabled = s.groupsEnabled,
            callsEnabled = s.callsEnabled,
            requireInstallPush = s.requireInstallPush,
        )
    }
}
