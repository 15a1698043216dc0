package com.pelnotix.staff.ui.groups

// Default content type: every item gets null.
val LabelsScreenKeyDefault: Function1<Any, Nothing?> =
    { it: Any -> null }
