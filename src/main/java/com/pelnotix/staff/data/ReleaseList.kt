/*
 * Pairs a list of OwnerRelease entries with a staff head count.
 */
package com.pelnotix.staff.data

data class ReleaseList(
    val releases: List<OwnerRelease>,
    val totalStaff: Int,
)
