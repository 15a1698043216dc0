package com.pelnotix.staff.ui.owner

/** A snackbar message; [openStaffId] > 0 adds a "View" action that opens that
 *  staff member. */
internal class OwnerRequestsNotice(val text: String, val openStaffId: Long = 0)
