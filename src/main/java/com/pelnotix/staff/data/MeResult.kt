/*
 * Bundles the user and settings with optional release, realtime and account data.
 */
package com.pelnotix.staff.data

data class MeResult(
    val user: User,
    val settings: Settings,
    val release: Release?,
    val realtime: RealtimeConfig?,
    val account: AccountInfo? = null
)
