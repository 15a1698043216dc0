/*
 * Holds an owner's settings as an immutable value and builds it from a server JSON object through
 * the companion's from function. Parsing first reads a nested hours object and its days object,
 * keyed by short weekday names, and then fills each top-level field, using a fixed default for
 * each one.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

/**
 * Owner settings: business profile, away message, business hours,
 * notifications and media limits.
 */
data class OwnerSettings(
    // Profile
    val businessName: String,
    val defaultWelcome: String,
    val defaultStarters: List<String>,
    val awayMessage: String,
    // Business hours
    val hoursEnabled: Boolean,
    val timezone: String,
    val days: List<DayHours>,
    // Notifications
    val tone: String,
    val volume: Double,
    // Features and limits
    val allowImages: Boolean,
    val allowVoice: Boolean,
    val maxImageMb: Int,
    val maxVoiceSeconds: Int,
    val signupPrompt: Boolean,
    val reviewsEnabled: Boolean,
    val slugCooldownDays: Int,
    val publicInstallPage: Boolean,
    val allowFiles: Boolean = true,
    val maxFileMb: Int = 20,
    val groupsEnabled: Boolean = true,
    val callsEnabled: Boolean = true,
    val requireInstallPush: Boolean = true,
) {
    companion object {
        /**
         * This order sets both the lookup keys and the order of the days list, so index 0 is
         * Monday and matches DAY_LABELS at the same index.
         */
        val DAY_KEYS = listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun")
        val DAY_LABELS = listOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday")

        fun from(o: JSONObject): OwnerSettings {
            // When hours is null, every read below goes through a safe call, so hoursEnabled ends
            // up false and timezone ends up Asia/Karachi.
            val hours = o.obj("hours")
            val days = hours?.obj("days")
            // Always gives seven entries, one for each key, even when hours or days is null; a day
            // with no object comes out off, open 09:00 and close 18:00.
            val dayList = DAY_KEYS.map { d ->
                val dd = days?.obj(d)
                DayHours(
                    d,
                    dd?.bool("on", false) ?: false,
                    dd?.str("open") ?: "09:00",
                    dd?.str("close") ?: "18:00",
                )
            }
            // Volume is read only when the key exists and is not JSON null, and is otherwise 0.8;
            // optDouble also returns 0.8 when the value can't be read as a number.
            return OwnerSettings(
                businessName = o.str("business_name") ?: "Pelnotix",
                defaultWelcome = o.str("default_welcome") ?: "",
                defaultStarters = o.arr("default_starters").mapStrings(),
                awayMessage = o.str("away_message") ?: "",
                hoursEnabled = hours?.bool("enabled", false) ?: false,
                timezone = hours?.str("timezone") ?: "Asia/Karachi",
                days = dayList,
                tone = o.str("tone") ?: "chime",
                volume = if (o.has("volume") && !o.isNull("volume")) o.optDouble("volume", 0.8) else 0.8,
                allowImages = o.bool("allow_images", true),
                allowVoice = o.bool("allow_voice", true),
                maxImageMb = o.int("max_image_mb", 10),
                maxVoiceSeconds = o.int("max_voice_seconds", 180),
                signupPrompt = o.bool("signup_prompt", true),
                reviewsEnabled = o.bool("reviews_enabled", true),
                slugCooldownDays = o.int("slug_cooldown_days", 7),
                publicInstallPage = o.bool("public_install_page", true),
                allowFiles = o.bool("allow_files", true),
                maxFileMb = o.int("max_file_mb", 20),
                groupsEnabled = o.bool("groups_enabled", true),
                callsEnabled = o.bool("calls_enabled", true),
                requireInstallPush = o.bool("require_install_push", true),
            )
        }
    }
}
