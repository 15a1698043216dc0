package com.pelnotix.staff.ui.thread

import com.pelnotix.staff.data.Report

/** The reasons staff may give when reporting a customer: the server's staff reason codes. */
internal val ReportReasons: List<String> = Report.STAFF_REASONS
