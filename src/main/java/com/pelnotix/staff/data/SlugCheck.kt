package com.pelnotix.staff.data

/** The answer to a link-name availability check. */
data class SlugCheck(val available: Boolean, val normalized: String, val message: String?)
