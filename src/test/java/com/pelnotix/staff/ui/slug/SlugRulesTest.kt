/*
 * Plain JUnit tests, with no Android runner, for the link-name helpers. They cover cleaning typed
 * text, the shape check, the status line chosen from the input and check state, and building the
 * new URL from the current one.
 */
package com.pelnotix.staff.ui.slug

import com.pelnotix.staff.data.SlugCheck
import com.pelnotix.staff.data.SlugInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The link-name rules the editor rests on: cleaning what is typed, its shape, the status line and the new link. */
class SlugRulesTest {
    @Test fun typedTextIsCleanedToASlug() {
        // Leading spaces go and a run of spaces becomes one hyphen, as does the underscore. A
        // trailing hyphen is kept while typing, and the shape check then rejects it.
        assertEquals("my-shop-", slugNormalize("  My  Shop_"))
        // The accented letter is dropped rather than replaced, the double hyphen collapses, and
        // the leading hyphen and the final mark are stripped.
        assertEquals("caf-24", slugNormalize("-Café--24!"))
        // Output is capped at 40 characters, matching the 41-character rejection below.
        assertEquals(40, slugNormalize("a".repeat(60)).length)
    }

    @Test fun shapeRules() {
        assertFalse(slugIsValid("ab"))
        assertTrue(slugIsValid("abc"))
        assertFalse(slugIsValid("abc-"))
        assertFalse(slugIsValid("a--b"))
        assertFalse(slugIsValid("a".repeat(41)))
    }

    /**
     * The cases show which input wins, in order. An empty field gives kind 0 and no text, and a
     * bad shape gives kind 2 even while checking. Under 3 characters asks for more, and the
     * current name beats checking. Checking beats an error, and an error beats a result. Then
     * comes the result's own reason, and a blank reason is replaced by a generic one.
     */
    @Test fun statusLineOrder() {
        fun status(input: String, checking: Boolean = false, check: SlugCheck? = null, error: String? = null) =
            slugStatusOf(input, "sam", checking, check, error).let { it.text to it.kind }
        assertEquals("" to 0, status(""))
        assertEquals("Start and end with a letter or number." to 2, status("a-", checking = true))
        assertEquals("Keep typing: at least 3 characters." to 0, status("ab"))
        assertEquals("This is your current link name." to 0, status("sam", checking = true))
        assertEquals("Checking…" to 0, status("samuel", checking = true, error = "x"))
        assertEquals("Offline" to 2, status("samuel", error = "Offline", check = SlugCheck(true, "samuel", null)))
        assertEquals("Available" to 1, status("samuel", check = SlugCheck(true, "samuel", null)))
        assertEquals("This name is not available." to 2, status("samuel", check = SlugCheck(false, "samuel", " ")))
        assertEquals("Taken" to 2, status("samuel", check = SlugCheck(false, "samuel", "Taken")))
    }

    @Test fun newLinkSwapsOnlyTheNameAtTheEnd() {
        val info = SlugInfo("sam", "https://links.example/c/sam", true, null, 7, null, emptyList())
        assertEquals("https://links.example/c/samuel", slugUrlFor(info, "samuel"))
        assertEquals("links.example/c/", slugPrefixText(info))
        // With a query string after the name, the result still ends in the new name, so the query
        // is not carried over.
        val odd = info.copy(url = "https://links.example/c/sam?ref=1")
        assertTrue(slugUrlFor(odd, "samuel").endsWith("/c/samuel"))
    }
}
