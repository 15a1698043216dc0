/*
 * Immutable snapshot of the group invite screen's loading, error and loaded data.
 */
package com.pelnotix.staff.ui.groupchat

import com.pelnotix.staff.data.GroupInfo
import com.pelnotix.staff.data.GroupViewer
import com.pelnotix.staff.data.InviteInfo

/**
 * Defaults describe the first frame: still loading, nothing loaded, no error, nothing busy.
 */
data class GroupInviteState(
    val groupId: Long = 0,
    val loading: Boolean = true,
    val error: String? = null,
    val group: GroupInfo? = null,
    val viewer: GroupViewer? = null,
    val invite: InviteInfo? = null,
    val notAllowed: Boolean = false,
    val busy: Set<String> = emptySet(),
    val gone: String? = null,
)
