package com.pelnotix.staff.ui.owner

import com.pelnotix.staff.data.DayHours
import com.pelnotix.staff.data.OwnerSettings
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToInt

/** Clean a starters list: trim, drop empties, drop duplicates. */
private fun ownerCleanStarters(list: List<String>): List<String> {
    val out = ArrayList<String>()
    for (raw in list) {
        val s = raw.trim()
        // Trims before the duplicate check, so " a" and "a" collapse to the first one seen, in
        // input order.
        if (s.isNotEmpty() && s !in out) out.add(s)
    }
    return out
}

/**
 * Build an owner-settings patch: a JSON object carrying ONLY the subsections
 * that actually changed versus [original].
 * Each changed field is also validated inline; fields that fail validation are
 * EXCLUDED from the diff and reported in [OwnerSettingsPatch.errors] instead of
 * being sent.
 */
internal fun ownerBuildPatch(original: OwnerSettingsDraft, draft: OwnerSettingsDraft): OwnerSettingsPatch {
    val patch = JSONObject()
    val errors = HashMap<String, String>()

    // ── business ──
    val bn = draft.businessName.trim()
    // The trimmed value is compared, so an edit that only adds surrounding spaces sends nothing.
    if (bn != original.businessName) {
        if (bn.isEmpty()) errors["business_name"] = "Enter your business name."
        else patch.put("business_name", bn)
    }

    val dw = draft.defaultWelcome.trim()
    if (dw != original.defaultWelcome) {
        if (dw.isEmpty()) errors["default_welcome"] = "Write a welcome message for new guests."
        else patch.put("default_welcome", dw)
    }

    val starters = ownerCleanStarters(draft.starters)
    val originalStarters = original.starters
    // List equality depends on order, so reordering the same starters counts as a change.
    if (starters != originalStarters) {
        // The limit counts entries after cleaning, so blanks and duplicates never count toward the
        // 6.
        if (starters.size > 6) errors["default_starters"] = "Use at most 6 starters."
        else patch.put("default_starters", JSONArray().also { a -> starters.forEach { a.put(it) } })
    }

    val am = draft.awayMessage.trim()
    if (am != original.awayMessage) {
        if (am.isEmpty()) errors["away_message"] = "Write an away message."
        else patch.put("away_message", am)
    }

    // ── hours: timezone + day ranges validated once; one nested patch only if
    // anything in the section actually changed ──
    val hoursChanged = draft.hoursEnabled != original.hoursEnabled ||
        draft.timezone.trim() != original.timezone ||
        draft.days != original.days
    if (hoursChanged) {
        val tz = draft.timezone.trim()
        if (tz.isEmpty()) errors["hours.timezone"] = "Enter a time zone, for example Asia/Karachi."
        if (draft.hoursEnabled) {
            // Short labels of enabled days whose closing time is not after the opening time.
            val invalidDays = draft.days.mapIndexedNotNull { i, d: DayHours ->
                if (d.on && d.close <= d.open) OwnerSettings.DAY_LABELS.getOrElse(i) { d.key }.take(3) else null
            }
            if (invalidDays.isNotEmpty()) {
                errors["hours"] = "Closing time must be after opening time " +
                    "(check ${invalidDays.joinToString(", ")})."
            }
        }
        // Any hours error drops the whole hours object, so a bad time zone also holds back valid
        // day changes.
        if (!errors.containsKey("hours") && !errors.containsKey("hours.timezone")) {
            // The full section is sent, not just the changed fields, so the receiver gets a
            // complete set of days.
            patch.put("hours", JSONObject().apply {
                put("enabled", draft.hoursEnabled)
                put("timezone", tz)
                put("days", JSONObject().apply {
                    draft.days.forEach { d -> put(d.key, JSONObject().put("on", d.on).put("open", d.open).put("close", d.close)) }
                })
            })
        }
    }

    // ── typing personality ──
    if (draft.tone != original.tone) patch.put("tone", draft.tone)
    // Volume is compared in whole percent, so drift under half a percent is not a change.
    // Out-of-range values are clamped, for example 0.734 gives 73 and then 0.73, and 1.2 gives
    // 100.
    val volPct = (draft.volume * 100f).roundToInt().coerceIn(0, 100)
    if (volPct != (original.volume * 100f).roundToInt().coerceIn(0, 100)) {
        patch.put("volume", volPct / 100.0)
    }

    // ── comms toggles + caps ──
    if (draft.allowImages != original.allowImages) patch.put("allow_images", draft.allowImages)
    if (draft.allowVoice != original.allowVoice) patch.put("allow_voice", draft.allowVoice)
    val imageMb = draft.maxImageMb.trim()
    if (imageMb != original.maxImageMb) {
        // toIntOrNull gives null for blank, decimal or overflowing text, and that is reported as
        // out of range.
        val mb = imageMb.toIntOrNull()
        if (mb == null || mb !in 1..25) errors["max_image_mb"] = "Photo size must be between 1 and 25 MB."
        else patch.put("max_image_mb", mb)
    }
    val voiceSeconds = draft.maxVoiceSeconds.trim()
    if (voiceSeconds != original.maxVoiceSeconds) {
        val secs = voiceSeconds.toIntOrNull()
        if (secs == null || secs !in 5..600) errors["max_voice_seconds"] = "Voice length must be between 5 and 600 seconds."
        else patch.put("max_voice_seconds", secs)
    }

    // ── signup prompt ──
    if (draft.signupPrompt != original.signupPrompt) patch.put("signup_prompt", draft.signupPrompt)

    // Reviews toggle + vanity-slug cooldown (days).
    if (draft.reviewsEnabled != original.reviewsEnabled) {
        patch.put("reviews_enabled", draft.reviewsEnabled)
    }
    val cooldown = draft.slugCooldownDays.trim()
    if (cooldown != original.slugCooldownDays) {
        val days = cooldown.toIntOrNull()
        // Zero is allowed here, unlike the size limits.
        if (days == null || days !in 0..365) {
            errors["slug_cooldown_days"] = "Choose between 0 and 365 days."
        } else {
            patch.put("slug_cooldown_days", days)
        }
    }

    // ── web-install landing + sender files + comms behavior ──
    if (draft.publicInstallPage != original.publicInstallPage) patch.put("public_install_page", draft.publicInstallPage)
    if (draft.allowFiles != original.allowFiles) patch.put("allow_files", draft.allowFiles)
    val fileMb = draft.maxFileMb.trim()
    if (fileMb != original.maxFileMb) {
        val mb = fileMb.toIntOrNull()
        if (mb == null || mb !in 1..50) errors["max_file_mb"] = "File size must be between 1 and 50 MB."
        else patch.put("max_file_mb", mb)
    }
    if (draft.groupsEnabled != original.groupsEnabled) patch.put("groups_enabled", draft.groupsEnabled)
    if (draft.callsEnabled != original.callsEnabled) patch.put("calls_enabled", draft.callsEnabled)
    if (draft.requireInstallPush != original.requireInstallPush) patch.put("require_install_push", draft.requireInstallPush)

    // An empty patch with no errors means nothing changed.
    return OwnerSettingsPatch(patch, errors)
}
