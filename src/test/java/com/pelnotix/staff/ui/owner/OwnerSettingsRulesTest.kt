/*
 * Checks the plain rules behind the owner forms without a server. ownerBuildPatch compares a saved
 * draft with an edited one and returns the valid changed fields as JSON plus error messages by
 * key. The subscription helpers clean the amount text and decide whether the form differs from
 * saved settings. Robolectric supplies the org.json classes these rules use.
 */
package com.pelnotix.staff.ui.owner

import com.pelnotix.staff.data.OwnerSettings
import com.pelnotix.staff.data.SubscriptionSettings
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the owner's settings and subscription forms save by: the settings patch, the amount field, the dirty check. */
@RunWith(RobolectricTestRunner::class)
class OwnerSettingsRulesTest {
    /**
     * The baseline is a draft built from JSON holding only a name and two starters, so every other
     * field keeps its default.
     */
    private val saved = OwnerSettingsDraft.from(OwnerSettings.from(JSONObject()
        .put("business_name", "Shop").put("default_starters", JSONArray().put("Hi").put("Price?"))))

    /**
     * Builds the patch between the baseline and the baseline with the edit applied, so each case
     * states only what it changes.
     */
    private fun patch(edit: OwnerSettingsDraft.() -> OwnerSettingsDraft) = ownerBuildPatch(saved, saved.edit())

    @Test fun settingsPatchHoldsOnlyValidChanges() {
        // After trimming, dropping blanks and dropping duplicates, the name and starters match
        // what was saved, so nothing is sent.
        assertEquals(0, patch { copy(businessName = " Shop ", starters = listOf(" Hi", "Hi", "", "Price?")) }.json.length())

        // Invalid fields go into errors and are left out of json, while valid ones are still sent,
        // so a blank name does not hold back calls_enabled.
        val p = patch { copy(businessName = " ", maxImageMb = "30", maxVoiceSeconds = "60", slugCooldownDays = "0", callsEnabled = false) }
        assertEquals(mapOf("business_name" to "Enter your business name.", "max_image_mb" to "Photo size must be between 1 and 25 MB."), p.errors)
        assertEquals(setOf("max_voice_seconds", "slug_cooldown_days", "calls_enabled"), p.json.keys().asSequence().toSet())
        // A cooldown of 0 is valid and sent as the number 0.
        assertEquals(0, p.json.getInt("slug_cooldown_days"))
        // 2.5 fails the same check as 30.
        assertEquals("Photo size must be between 1 and 25 MB.", patch { copy(maxImageMb = "2.5") }.errors["max_image_mb"])

        // A new order counts as a change: trimmed Hi stays after Price?.
        assertEquals("""["Price?","Hi"]""", patch { copy(starters = listOf("Price?", " Hi ")) }.json.getJSONArray("default_starters").toString())
        // Seven starters break the limit of six.
        assertEquals("Use at most 6 starters.", patch { copy(starters = (1..7).map { "S$it" }) }.errors["default_starters"])
    }

    @Test fun settingsPatchSendsWholeValidHoursAndWholePercentVolume() {
        // Index 0 is Monday, turned on with a close time before its open time.
        val days = saved.days.mapIndexed { i, d -> if (i == 0) d.copy(on = true, open = "18:00", close = "09:00") else d }
        val bad = patch { copy(hoursEnabled = true, days = days, timezone = "") }
        assertEquals(setOf("hours", "hours.timezone"), bad.errors.keys)
        assertEquals("Closing time must be after opening time (check Mon).", bad.errors["hours"])
        // Hours are sent whole or not at all, so any hours error keeps the key out.
        assertFalse(bad.json.has("hours"))
        // A bad range on a day that is off counts for nothing.
        val off = days.mapIndexed { i, d -> if (i == 0) d.copy(on = false) else d }
        // With that day off the same times pass, and all seven days are sent.
        val hours = patch { copy(hoursEnabled = true, days = off) }.json.getJSONObject("hours")
        assertEquals(7, hours.getJSONObject("days").length())
        assertEquals("18:00", hours.getJSONObject("days").getJSONObject("mon").getString("open"))

        // A change of 0.004 counts as no change, so volume is not sent.
        assertFalse(patch { copy(volume = saved.volume + 0.004f) }.json.has("volume"))
        // 1.2 is sent as 1.0.
        assertEquals(1.0, patch { copy(volume = 1.2f) }.json.getDouble("volume"), 0.0)
    }

    @Test fun subscriptionAmountIsCleanedAndTheDirtyCheckNormalises() {
        // A comma counts as the decimal point and only two decimals stay (12,345 gives 12.34), a
        // second point is dropped (1.2.3 gives 1.23), letters leave nothing, and 12345678901.5
        // gives 1234567890.
        assertEquals(listOf("12.34", "1.23", "", ".5", "1234567890"),
            listOf("12,345", "1.2.3", "abc", ".5", "12345678901.5").map(::ownerSubCleanAmount))

        val s = SubscriptionSettings(true, 1500.0, "PKR", 30, "Pay to 0000", 3, 3)
        val d = ownerSubDraftOf(s)
        // Case, padding and trailing spaces do not count as changes.
        assertFalse(ownerSubDirty(d.copy(currency = "pkr ", instructions = " Pay to 0000 ", graceDays = "3 "), s))
        // A different amount does count as a change.
        assertTrue(ownerSubDirty(d.copy(amount = "1500.5"), s))
    }
}
