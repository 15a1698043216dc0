/*
 * Wraps the members card as a composable lazy-list item: the constructor fixes the state, group,
 * viewer, user id and callbacks, and invoke hands them all to GroupInfoMembersCard in one call.
 */
package com.pelnotix.staff.ui.groupchat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.pelnotix.staff.data.GroupInfo
import com.pelnotix.staff.data.GroupViewer
import com.pelnotix.staff.data.MemberRef

/**
 * Members card item.
 */
internal class GroupInfoMembersCardItem(
    private val st: GroupInfoState,
    private val g: GroupInfo,
    private val viewer: GroupViewer,
    private val myUserId: Long,
    private val onAddMembers: () -> Unit,
    private val onInviteOpen: () -> Unit,
    private val onSeeAll: () -> Unit,
    private val onMember: (MemberRef) -> Unit,
    private val onRemove: (MemberRef) -> Unit,
    private val onRetryMembers: () -> Unit,
    private val intro: Boolean,
) : @Composable (LazyItemScope) -> Unit {
    /**
     * Passes the whole state, unlike the invite and requests items, which pass only one field of
     * it.
     */
    @Composable override fun invoke(item: LazyItemScope) {
        // The argument order must match GroupInfoMembersCard, because four callbacks share the
        // type () -> Unit and a swap would still compile.
        GroupInfoMembersCard(
            st, g, viewer, myUserId, onAddMembers, onInviteOpen, onSeeAll,
            onMember, onRemove, onRetryMembers, groupInfoEnter(6, intro),
        )
    }
}
