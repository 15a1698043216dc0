package com.pelnotix.staff.ui.slug

/** Visual state of the field's status line. */
class SlugStatus(val text: String, val kind: Int, val busy: Boolean)
// kind: 0 = neutral, 1 = good (available), 2 = bad (taken / invalid).
