/*
 * Unit tests of two review-screen helpers. reviewsAgo turns an ISO instant string into a relative
 * age, or into reviewsDate's text once it is old. reviewsErrorText picks between an ApiException's
 * message and a fallback.
 */
package com.pelnotix.staff.ui.reviews

import com.pelnotix.staff.data.ApiException
import java.io.IOException
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.junit.Assert.assertEquals
import org.junit.Test

/** The review screens' rules: how old a review reads, and which message a failure shows. */
class ReviewsRulesTest {
    /**
     * Builds an ISO-8601 instant string d before now, cut to whole seconds. This is the form
     * reviewsAgo is fed.
     */
    private fun ago(d: Duration) = Instant.now().minus(d).truncatedTo(ChronoUnit.SECONDS).toString()

    @Test fun ageReadsInTheLargestWholeUnitThenAsADate() {
        // Each age rounds down to its largest whole unit. A future time (−300 s) and 20 s both
        // read "just now". 47 hours reads "yesterday". 20 days and 1 hour gives 2 whole weeks.
        val cases = mapOf(
            Duration.ofSeconds(-300) to "just now",
            Duration.ofSeconds(20) to "just now",
            Duration.ofMinutes(5).plusSeconds(20) to "5 min ago",
            Duration.ofHours(3).plusMinutes(5) to "3 h ago",
            Duration.ofHours(47) to "yesterday",
            Duration.ofDays(3).plusHours(1) to "3 days ago",
            Duration.ofDays(7).plusHours(1) to "1 week ago",
            Duration.ofDays(20).plusHours(1) to "2 weeks ago",
        )
        // The duration text is the assertion message, so a failure names its case.
        for ((age, text) in cases) assertEquals(age.toString(), text, reviewsAgo(ago(age)))
        val old = ago(Duration.ofDays(40))
        // At 40 days, the relative wording gives way to reviewsDate's text.
        assertEquals(reviewsDate(old), reviewsAgo(old))
        // An unparsable string and null both give an empty string rather than throwing.
        assertEquals("", reviewsAgo("not a date"))
        assertEquals("", reviewsAgo(null))
    }

    @Test fun theServersMessageWinsOverTheFallback() {
        // The server's message is used when it is non-blank. A blank message, or a failure that is
        // not an ApiException, gets the fallback.
        assertEquals("Not found.", reviewsErrorText(ApiException(404, "Not found."), "Could not change the review."))
        assertEquals("Could not change the review.", reviewsErrorText(ApiException(500, " "), "Could not change the review."))
        assertEquals("Could not change the review.", reviewsErrorText(IOException("reset"), "Could not change the review."))
    }
}
