package com.pelnotix.staff.data

/** A release row with its installed count. */
data class OwnerRelease(
    val release: Release,
    /** Devices on this version. */
    val installedCount: Int,
)
