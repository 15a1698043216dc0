package com.pelnotix.staff.data

/**
 * The released Staff app version and how many staff members have it.
 */
data class AppAdoption(
    /** The released version; null when unknown. */
    val releasedVersion: String?,
    val installedStaff: Int,
    val totalStaff: Int,
    val onLatest: Int,
)
