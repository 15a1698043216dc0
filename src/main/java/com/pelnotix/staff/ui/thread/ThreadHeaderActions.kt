/*
 * Adds the group thread's header actions: a search button and an overflow button whose menu list
 * is rebuilt on each composition from the group's permissions and the viewer's mute state. The
 * menu's open flag and the mute flag are MutableState values owned by the caller, so this code
 * only sets or clears them. Every menu entry either navigates through ChatNav with vm.groupId or
 * calls the view model.
 */
package com.pelnotix.staff.ui.thread

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import com.pelnotix.staff.data.GroupCan
import com.pelnotix.staff.data.GroupInfo
import com.pelnotix.staff.data.GroupViewer
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.main.ChatNav
import com.pelnotix.staff.ui.theme.AqIconButton

@Composable
internal fun RowScope.ThreadHeaderActions(
    gone: String?,
    g: GroupInfo?,
    vm: GroupThreadViewModel,
    menuOpen: MutableState<Boolean>,
    nav: ChatNav,
    can: GroupCan?,
    viewer: GroupViewer?,
    showMute: MutableState<Boolean>,
) {
    // Both buttons are left out while gone is set or while g is still null.
    if (gone == null && g != null) {
        // Search sits beside the overflow button, one tap away rather than
        // inside the menu.
        AqIconButton(AqIcons3.search, "Search in group", onClick = { vm.openSearch() })
        Box(contentAlignment = Alignment.TopStart) {
            AqIconButton(AqIcons3.more, "More options", onClick = { menuOpen.value = true })
            ThreadOverflowMenu(
                expanded = menuOpen.value,
                onDismiss = { menuOpen.value = false },
                items = buildList {
                    // These three entries appear for every loaded group; the media and starred
                    // screens receive the scope string "group" along with the id.
                    add(ThreadMenuItem(AqIcons3.info, "Group info") { nav.openGroupInfo(vm.groupId) })
                    add(ThreadMenuItem(AqIcons3.image, "Media, links and docs") { nav.openMedia("group", vm.groupId) })
                    add(ThreadMenuItem(AqIcons3.star, "Starred messages") { nav.openStarred("group", vm.groupId) })
                    // Permission-gated actions; all hidden when can is null.
                    if (can?.mute == true) {
                        // A null viewer counts as unmuted, so the entry then offers "Mute
                        // notifications" with the bell-off icon.
                        val muted = viewer?.muted == true
                        add(ThreadMenuItem(
                            if (muted) AqIcons3.bell else AqIcons3.bellOff,
                            if (muted) "Notifications" else "Mute notifications",
                        ) { showMute.value = true })
                    }
                    if (can?.addMembers == true)
                        add(ThreadMenuItem(AqIcons3.userPlus, "Add members") { nav.openGroupAddMembers(vm.groupId) })
                    if (can?.manageInvite == true)
                        add(ThreadMenuItem(AqIcons3.link, "Invite link") { nav.openGroupInvite(vm.groupId) })
                    if (can?.approveRequests == true)
                        add(ThreadMenuItem(AqIcons3.userCheck, "Join requests") { nav.openGroupRequests(vm.groupId) })
                    // Refresh always comes last, after any permission-gated entries.
                    add(ThreadMenuItem(AqIcons3.refresh, "Refresh") { vm.load() })
                },
            )
        }
    }
}
