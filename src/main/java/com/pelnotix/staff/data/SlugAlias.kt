package com.pelnotix.staff.data

/** A former link name that still redirects until it expires. */
data class SlugAlias(val slug: String, val expiresAt: String?)
