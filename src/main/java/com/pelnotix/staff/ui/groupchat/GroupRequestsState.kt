package com.pelnotix.staff.ui.groupchat

import com.pelnotix.staff.data.JoinRequestItem

/**
 * State of the join-requests queue for a group. [busy] holds the ids whose
 * request currently has an action in flight.
 */
data class GroupRequestsState(
    val groupId: Long = 0,
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val error: String? = null,
    val items: List<JoinRequestItem> = emptyList(),
    val loaded: Boolean = false,
    val busy: Set<Long> = emptySet(),
    val notAllowed: Boolean = false,
    val gone: String? = null,
)
