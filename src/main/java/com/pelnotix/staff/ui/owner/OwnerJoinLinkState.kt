/*
 * Holds the join-link screen state, where toggling and resetting mark in-flight requests that
 * disable the controls.
 */
package com.pelnotix.staff.ui.owner

import com.pelnotix.staff.data.JoinLinkInfo

data class OwnerJoinLinkState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val error: String? = null,
    val join: JoinLinkInfo? = null,
    val toggling: Boolean = false,
    val resetting: Boolean = false,
)
