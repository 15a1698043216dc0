package com.pelnotix.staff.ui.reviews

/** Default content type: none for every item. */
private val NoContentType: (Any?) -> Any? = { null }
