/*
 * Plain JUnit tests for the subscription text helpers: the status line built from a
 * SubscriptionInfo, the price with its currency, and date formatting.
 */
package com.pelnotix.staff.ui.subscription

import com.pelnotix.staff.data.SubscriptionInfo
import org.junit.Assert.assertEquals
import org.junit.Test

/** The status line and price that the subscription screens build from the server's answer. */
class SubscriptionRulesTest {
    /**
     * Every instance has the same price and lower-case currency; only the status, end, day counts
     * and enabled flag vary.
     */
    private fun sub(status: String, until: String? = "2026-05-21", days: Int? = null, grace: Int? = null, enabled: Boolean = true) =
        SubscriptionInfo(enabled, status, until, days, null, grace, 1500.5, "pkr", 30, null, null, null)

    @Test fun statusTextFollowsTheState() {
        assertEquals("Checking your subscription", subscribeStatusText(null))
        assertEquals("Your business does not use subscriptions", subscribeStatusText(sub("active", enabled = false)))
        assertEquals("Active until 21 May · 1 day left", subscribeStatusText(sub("active", days = 1)))
        assertEquals("Active until 21 May · last day today", subscribeStatusText(sub("active", days = 0)))
        assertEquals("Grace period · 2 days left", subscribeStatusText(sub("grace", grace = 2)))
        // A grace status with no day count reads as its last day.
        assertEquals("Grace period · last day today", subscribeStatusText(sub("grace")))
        // Expired with no end date means never subscribed; with an end date, the line names that
        // day.
        assertEquals("Not subscribed yet", subscribeStatusText(sub("expired", until = null)))
        assertEquals("Expired on 21 May", subscribeStatusText(sub("expired")))
    }

    @Test fun priceAndDatesFormat() {
        // The currency is trimmed and upper-cased and thousands get a comma. A whole amount drops
        // its decimals, and a missing currency leaves the bare number.
        assertEquals("PKR 1,500.5", subscribePrice(1500.5, " pkr "))
        assertEquals("1,500", subscribePrice(1500.0, null))
        assertEquals(null, subscribePrice(null, "PKR"))
        assertEquals("21 May 2026", subscribeDate("2026-05-21T10:00:00Z"))
        // Text that does not parse as a timestamp comes back unchanged.
        assertEquals("soon", subscribeDate("soon"))
    }
}
