package com.pelnotix.staff.data

/** A platform a social link can point at. */
data class SocialPlatform(val id: String, val label: String)
