/*
 * Editable copy of platform defaults, with each numeric limit held as a string so form fields can
 * hold whatever text is typed.
 */
package com.pelnotix.staff.ui.admin

import com.pelnotix.staff.data.PlatformDefaults

data class AdminDefaultsDraft(
    val tone: String, val volume: Float, val allowImages: Boolean, val allowVoice: Boolean,
    val allowFiles: Boolean, val signupPrompt: Boolean, val reviewsEnabled: Boolean,
    val groupsEnabled: Boolean, val publicInstallPage: Boolean,
    val maxImageMb: String, val maxFileMb: String, val maxVoiceSeconds: String,
) {
    companion object {
        /**
         * Volume is turned into a Float and clamped to 0..1, so a stored 1.5 becomes 1.0; each
         * limit becomes its toString text.
         */
        fun of(d: PlatformDefaults) = AdminDefaultsDraft(
            d.tone, d.volume.toFloat().coerceIn(0f, 1f), d.allowImages, d.allowVoice, d.allowFiles, d.signupPrompt,
            d.reviewsEnabled, d.groupsEnabled, d.publicInstallPage,
            maxImageMb = d.maxImageMb.toString(), maxFileMb = d.maxFileMb.toString(),
            maxVoiceSeconds = d.maxVoiceSeconds.toString(),
        )
    }
}
