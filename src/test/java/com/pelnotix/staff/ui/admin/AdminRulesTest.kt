/*
 * Checks the admin area's helper functions on their own, with no server involved: how an API error
 * becomes per-field messages and a headline, the email and link shape checks, and random password
 * generation.
 */
package com.pelnotix.staff.ui.admin

import com.pelnotix.staff.data.ApiException
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The admin area's rules: server errors to messages, the shape checks, generated passwords. */
@RunWith(RobolectricTestRunner::class)
class AdminRulesTest {
    @Test fun serverErrorsBecomeFieldErrorsAndMessages() {
        // A list of messages keeps only its first entry, and a blank string is dropped, so note
        // gets no entry.
        val errors = JSONObject().put("email", JSONArray().put("Taken.").put("Second."))
            .put("name", "Required.").put("note", "  ")
        assertEquals(mapOf("email" to "Taken.", "name" to "Required."), adminFieldErrors(ApiException(422, "Invalid", errors)))
        // An error that is not an ApiException gives no field errors at all.
        assertEquals(emptyMap<String, String>(), adminFieldErrors(IOException("offline")))
        assertEquals("Invalid", adminMessage(ApiException(422, "Invalid"), "Fallback"))
        // A blank server message falls back to the given text.
        assertEquals("Fallback", adminMessage(ApiException(500, " "), "Fallback"))
        assertEquals("Fallback", adminMessage(IOException("offline"), "Fallback"))
    }

    @Test fun emailAndLinkShapes() {
        assertTrue(adminLooksLikeEmail(" ann@shop.co "))
        for (bad in listOf("@shop.co", "ann@shop", "ann@@shop.co", "a@b@shop.co", "ann smith@shop.co", "ann@.shop", "ann@shop.")) {
            assertFalse(bad, adminLooksLikeEmail(bad))
        }
        assertTrue(adminLooksLikeUrl("HTTPS://Example.com/path?q=1"))
        // These are rejected: no scheme, an ftp scheme, a host without a dot, and an over-long
        // host.
        for (bad in listOf("example.com", "ftp://example.com", "https://localhost", "https://" + "a".repeat(500) + ".com")) {
            assertFalse(bad, adminLooksLikeUrl(bad))
        }
    }

    @Test fun generatedPasswordsAreReadableAndMixed() {
        // Lengths are clamped: 4 becomes 8, 12 stays 12, and 100 becomes 64.
        assertEquals(listOf(8, 12, 64), listOf(4, 12, 100).map { adminRandomPassword(it).length })
        repeat(50) {
            val pw = adminRandomPassword(8)
            assertTrue(pw, pw.any { it.isUpperCase() } && pw.any { it.isLowerCase() } && pw.any { it.isDigit() })
            // The letters and digits that are easy to confuse (I, O, l, o, 0 and 1) never appear.
            assertTrue(pw, pw.none { it in "IOlo01" })
        }
    }
}
