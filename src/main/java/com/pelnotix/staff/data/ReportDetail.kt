/*
 * Parses a report detail payload into its report and messages, picking the message parser from the
 * report's kind.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

data class ReportDetail(val report: Report, val messages: List<Message>, val hidden: Boolean = false) {
    companion object {
        fun from(o: JSONObject): ReportDetail {
            // A missing report object is parsed from an empty JSONObject instead.
            val report = Report.from(o.obj("report") ?: JSONObject())
            val messages = if (report.kind == "group") o.arr("messages").mapObjects { Message.fromGroup(it, null) }
            else o.arr("messages").mapObjects { Message.from(it) }
            return ReportDetail(report, messages, o.bool("hidden", false))
        }
    }
}
