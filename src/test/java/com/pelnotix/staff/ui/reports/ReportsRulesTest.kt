/*
 * Plain unit tests of the reports list's wording. They cover two empty-state helpers, which take a
 * status and a search query, and Report.headline, built by Report.from from a JSON object. No
 * server or UI is involved.
 */
package com.pelnotix.staff.ui.reports

import com.pelnotix.staff.data.Report
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The reports list's rules: the empty list's wording and each report's headline. */
@RunWith(RobolectricTestRunner::class)
class ReportsRulesTest {
    /**
     * A non-blank query wins over the status. The query is trimmed for display: " bob " becomes
     * “bob”. A blank query such as " " falls back to the status's own wording.
     */
    @Test fun aSearchExplainsTheEmptyListBeforeTheStatus() {
        assertEquals("Nothing matches “bob”", reportsEmptyTitle("resolved", " bob "))
        assertEquals("Try another word, a name, or part of the details.", reportsEmptyText("resolved", " bob "))
        assertEquals("Nothing to review", reportsEmptyTitle("open", " "))
        assertEquals("No dismissed reports", reportsEmptyTitle("dismissed", ""))
        assertEquals("Reports you mark as dismissed are kept here.", reportsEmptyText("dismissed", ""))
    }

    @Test fun theHeadlineNamesWhoReportedWhom() {
        // Parses a report from inline JSON, so each case differs only in the fields present.
        fun report(json: String) = Report.from(JSONObject(json))
        val ann = """"customer": {"id": 1, "display_name": "Ann"}"""
        val sam = """"staff": {"id": 3, "name": "Sam"}"""
        assertEquals("Ann reported Sam", report("""{"id": 1, "reporter_type": "customer", $ann, $sam}""").headline)
        assertEquals("Sam reported a customer", report("""{"id": 1, "reporter_type": "staff", $sam}""").headline)
        // With no reporter_type and only a customer object, the customer is the reporter and the
        // missing other side reads "a staff member".
        assertEquals("Ann reported a staff member", report("""{"id": 1, $ann}""").headline)
        // A group object alone makes a group report.
        assertEquals("Sam reported the group “Crew”", report("""{"id": 1, "reporter_type": "staff", $sam, "group": {"id": 4, "name": "Crew"}}""").headline)
        // kind "group" also makes a group report. With no names present, both sides are named
        // generically.
        assertEquals("A staff member reported a group", report("""{"id": 1, "kind": "group", "reporter_type": "staff"}""").headline)
    }
}
