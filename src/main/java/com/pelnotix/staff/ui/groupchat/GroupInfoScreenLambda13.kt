/*
 * Packages a group-info screen's state, group data, viewer, tile and comment lists and callbacks
 * into an object that Compose can call as a two-argument content function. Every captured value is
 * fixed at construction. Each invoke forwards all of them, in constructor order, to
 * groupInfoScreenLambda13, adding only the composer and flags given at call time. The three stored
 * change masks are passed through as given, next to those call-time flags.
 */
package com.pelnotix.staff.ui.groupchat

import androidx.compose.runtime.Composer
import com.pelnotix.staff.data.GroupInfo
import com.pelnotix.staff.data.GroupViewer

/**
 * Holds the arguments captured from the enclosing composable. When invoked, it passes
 * them to [groupInfoScreenLambda13] together with the composer and the flags.
 */
internal class GroupInfoScreenLambda13(
    private val state: GroupInfoState, private val info: GroupInfo, private val viewer: GroupViewer, private val groupId: Long, private val tiles: List<GroupInfoAction>, private val items: List<GroupInfoComment>, private val onRefresh: () -> Unit, private val onMessage: () -> Unit, private val onShowNotifications: () -> Unit, private val onShowInvite: () -> Unit, private val topic: () -> Unit, private val ended: () -> Unit, private val onOpenMedia: () -> Unit, private val onOpenStarred: () -> Unit, private val onOpenUser: (String) -> Unit, private val onEditMember: (GroupMember) -> Unit, private val loadAudit: () -> Unit, private val onReport: () -> Unit, private val onOpenThread: (GroupComment) -> Unit, private val onPrivacyChange: (GroupPrivacyChange) -> Unit, private val onLeave: () -> Unit, private val text: () -> Unit, private val onViewLinkedCommunity: () -> Unit, private val onRemoveThread: (GroupComment) -> Unit, private val onTogglePin: (GroupComment) -> Unit, private val onAvatar: () -> Unit, private val onEdit: () -> Unit, private val onDelete: () -> Unit, private val onPrivacyMore: () -> Unit,
    private val `$changed`: Int,
    private val `$changed1`: Int,
    private val `$changed2`: Int,
) : Function2<Composer?, Int, Unit> {
    /**
     * The composer parameter is nullable in the Function2 signature, and it is handed on without a
     * check.
     */
    override fun invoke(composer: Composer?, flags: Int) {
        // The stored values go in constructor order, then the three masks, then composer and flags
        // last.
        groupInfoScreenLambda13(state, info, viewer, groupId, tiles, items, onRefresh, onMessage, onShowNotifications, onShowInvite, topic, ended, onOpenMedia, onOpenStarred, onOpenUser, onEditMember, loadAudit, onReport, onOpenThread, onPrivacyChange, onLeave, text, onViewLinkedCommunity, onRemoveThread, onTogglePin, onAvatar, onEdit, onDelete, onPrivacyMore,
            `$changed`, `$changed1`, `$changed2`, composer, flags)
    }
}
