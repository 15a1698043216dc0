/*
 * Parses the platform default settings from JSON. The response may be a wrapper holding a defaults
 * object or the flat settings themselves. Fixed fallbacks fill in absent or blank values.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

/** Platform default settings. */
data class PlatformDefaults(
    val tone: String,
    val volume: Double,
    val allowImages: Boolean,
    val allowVoice: Boolean,
    val maxImageMb: Int,
    val maxVoiceSeconds: Int,
    val signupPrompt: Boolean,
    val reviewsEnabled: Boolean,
    val allowFiles: Boolean,
    val maxFileMb: Int,
    val groupsEnabled: Boolean,
    val publicInstallPage: Boolean,
) {
    companion object {
        /**
         * Reads from the nested `defaults` object when present, else from [o] itself;
         * a top-level `public_install_page` wins over the nested one.
         */
        fun from(o: JSONObject): PlatformDefaults {
            // When defaults is missing, d is o itself, so both response shapes are read with the
            // same keys below.
            val d = o.obj("defaults") ?: o
            // A blank tone falls back to chime just as a missing one does, and volume falls back
            // to 0.8. The nested public_install_page value is only the fallback for the top-level
            // key. Without a defaults object, d equals o, so the same key is read twice.
            return PlatformDefaults(
                tone = d.str("tone")?.takeIf { it.isNotBlank() } ?: "chime",
                volume = d.doubleOrNull("volume") ?: 0.8,
                allowImages = d.bool("allow_images", true),
                allowVoice = d.bool("allow_voice", true),
                maxImageMb = d.int("max_image_mb", 10),
                maxVoiceSeconds = d.int("max_voice_seconds", 180),
                signupPrompt = d.bool("signup_prompt", true),
                reviewsEnabled = d.bool("reviews_enabled", true),
                allowFiles = d.bool("allow_files", true),
                maxFileMb = d.int("max_file_mb", 20),
                groupsEnabled = d.bool("groups_enabled", true),
                publicInstallPage = o.bool("public_install_page", d.bool("public_install_page", true)),
            )
        }
    }
}
