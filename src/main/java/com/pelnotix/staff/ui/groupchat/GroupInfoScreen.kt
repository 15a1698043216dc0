/*
 * Hosts the group info screen. It binds a view model for one group, collects its state, and
 * switches between the main card list, a members page and a search page, tracked by a saved page
 * string. Taps on cards either navigate or set local flags (sheetKey, removing, confirm, showMute,
 * showReport, showPhoto). The dialogs and sheets drawn after the main Box read those flags and
 * hand confirmed actions to the view model. One-off events arrive through the view model's toasts
 * and closed flows, collected for as long as the same view model is in use.
 */
package com.pelnotix.staff.ui.groupchat

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelnotix.staff.data.GroupLinks
import com.pelnotix.staff.data.InviteInfo
import com.pelnotix.staff.data.MemberRef
import com.pelnotix.staff.getApp
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.main.ChatNav
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.thread.PhotoViewer
import com.pelnotix.staff.ui.theme.AqDialog
import com.pelnotix.staff.ui.theme.AqIconButton
import com.pelnotix.staff.ui.theme.AqSkeletonList
import com.pelnotix.staff.ui.theme.AqSnackbarHost
import com.pelnotix.staff.ui.theme.AqTopBar
import com.pelnotix.staff.util.ShellIntents

/**
 * Group info: hero, quick actions, about, media, privacy, invite link, join requests, members and
 * the danger card, with a members page and an in-group search page. Edit and privacy open from
 * here only.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupInfoScreen(groupId: Long, chatNav: ChatNav) {
    val nav = chatNav
    // The key includes the group id, so each group gets its own view model instead of sharing one
    // across groups.
    val vm: GroupInfoViewModel = viewModel(key = "group-info-$groupId")
    // bind runs again only when groupId changes, not on every recomposition.
    LaunchedEffect(groupId) { vm.bind(groupId) }
    val st by vm.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The user id is read once and kept; with no signed-in user it becomes 0, so no row is moved
    // to the top unless a member's userId is 0.
    val myUserId = remember { context.getApp().store.user?.id ?: 0L }
    val snackbar = remember { SnackbarHostState() }
    // A member who leaves or deletes the group also leaves the chat behind this screen.
    val wasMember = remember { mutableStateOf(false) }
    // SideEffect runs after each applied composition, so the flag latches to true the first time
    // the viewer is seen as a member, and nothing here ever resets it.
    SideEffect { if (st.viewer?.isMember == true) wasMember.value = true }
    LaunchedEffect(vm) { vm.toasts.collect(GroupInfoSnackbarCollector<String>(snackbar)) }
    LaunchedEffect(vm) { vm.closed.collect(GroupInfoNavCollector<String>(nav, wasMember)) }

    // Saveable state keeps the current page ("main", "members" or "search") across configuration
    // changes.
    var page by rememberSaveable { mutableStateOf("main") }
    // Back is intercepted only on a sub-page, where it returns to the main list; on the main list
    // it falls through to normal navigation.
    BackHandler(enabled = page != "main") { page = "main" }
    var sheetKey by remember { mutableStateOf<String?>(null) }
    var removing by remember { mutableStateOf<MemberRef?>(null) }
    var confirm by remember { mutableStateOf<String?>(null) }
    var showMute by remember { mutableStateOf(false) }
    var showReport by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }
    var showPhoto by remember { mutableStateOf(false) }

    // The share text is built from the business name in settings and the current group name, which
    // is empty while the group is not loaded.
    val onShare: (InviteInfo) -> Unit = { inv ->
        val brand = context.getApp().store.settings.businessName
        ShellIntents.shareText(context, "Join \u201c${st.group?.name.orEmpty()}\u201d on $brand: ${inv.url}", "Share invite link")
    }
    // A blank QR address opens nothing; any other value goes to nav.openUrl.
    val onQr: (InviteInfo) -> Unit = { inv -> GroupLinks.qr(inv.qrUrl).takeIf { it.isNotBlank() }?.let(nav.openUrl) }

    val group = st.group
    val viewer = st.viewer
    Box(Modifier.fillMaxSize().background(Aq.sand)) {
        when {
            // The members page needs a loaded group and viewer; until both exist, page "members"
            // falls through to the main list. The search page has no such requirement.
            page == "members" && group != null && viewer != null -> GroupMembersPage(
                st, group, viewer, onBack = { page = "main" }, onQuery = vm::setMemberQuery,
                onRefresh = { vm.loadMembers(reset = true, pull = true) }, onMore = { vm.loadMembers(reset = false) },
                onMember = { sheetKey = it.key }, onRemove = { removing = it },
                onAdd = { nav.openGroupAddMembers(groupId) },
            )
            page == "search" -> GroupInfoSearchPage(
                st, onBack = { page = "main" }, onQuery = vm::setSearchQuery, onRetry = vm::retrySearch,
                onOpen = { m -> nav.openGroup(groupId, m.id) },
            )
            else -> Column(Modifier.fillMaxSize()) {
                AqTopBar(
                    title = "Group info", onBack = nav.back,
                    actions = {
                        if (group != null && viewer != null && st.gone == null) {
                            val can = viewer.can
                            val items = buildList {
                                if (can.editInfo) add(GroupInfoAction("edit", AqIcons3.edit, "Edit group") { nav.openGroupEdit(groupId) })
                                if (can.editPrivacy) add(GroupInfoAction("privacy", AqIcons3.shield, "Privacy") { nav.openGroupPrivacy(groupId) })
                                if (can.manageInvite) add(GroupInfoAction("invite", AqIcons3.link, "Invite link") { nav.openGroupInvite(groupId) })
                                if (can.approveRequests) add(GroupInfoAction("requests", AqIcons3.userCheck, "Join requests") { nav.openGroupRequests(groupId) })
                                // Refresh is added without any permission check, so the menu is
                                // never empty when it is shown.
                                add(GroupInfoAction("refresh", AqIcons3.refresh, "Refresh") { vm.load(pull = true) })
                                if (can.report) add(GroupInfoAction("report", AqIcons3.flag, "Report group") { showReport = true })
                                if (can.leave) add(GroupInfoAction("leave", AqIcons3.logout, "Leave group") { confirm = "leave" })
                            }
                            Box {
                                AqIconButton(AqIcons3.more, "More options", { menuOpen = true })
                                DropdownMenu(menuOpen, { menuOpen = false }, containerColor = Aq.surfaceRaised) {
                                    items.forEach { a ->
                                        val danger = a.key == "report" || a.key == "leave"
                                        DropdownMenuItem(
                                            // The slot classes are called from lambdas: handed on as they are, their
                                            // composable invoke is never reached.
                                            text = { GroupInfoOverflowLabel(a, danger)() },
                                            leadingIcon = { GroupInfoOverflowIcon(a, danger)() },
                                            trailingIcon = if (a.key == "requests" && st.pendingRequests > 0) ({ GroupInfoRequestsBadge(st.pendingRequests)() }) else null,
                                            onClick = { menuOpen = false; a.onClick() },
                                        )
                                    }
                                }
                            }
                        }
                    },
                )
                val gone = st.gone
                val error = st.error
                // The order of the checks matters. A gone group wins over everything else, and an
                // error replaces the content only when nothing is loaded, so a failed refresh
                // keeps the old data on screen. The skeleton shows while loading.
                when {
                    gone != null -> GroupInfoGoneState(gone, st.goneName, nav.back)
                    (group == null || viewer == null) && error != null ->
                        GroupInfoErrorState(error, { vm.load(pull = false) }, title = "Could not load the group")
                    group == null || viewer == null -> AqSkeletonList(rows = 6, rowHeight = 52.dp)
                    else -> PullToRefreshBox(st.refreshing, { vm.load(pull = true) }, Modifier.fillMaxSize()) {
                        val can = viewer.can
                        val tiles = buildList {
                            // Search is always offered; the mute and pin tiles need can.mute, and
                            // the add tile needs can.addMembers.
                            add(GroupInfoAction("search", AqIcons3.search, "Search") { page = "search" })
                            if (can.mute) {
                                // Unmuting takes effect at once with "off", while muting opens the
                                // mute sheet so that a choice can be made first.
                                add(if (viewer.muted) GroupInfoAction("mute", AqIcons3.bell, "Unmute") { vm.mute("off") }
                                    else GroupInfoAction("mute", AqIcons3.bellOff, "Mute") { showMute = true })
                                add(GroupInfoAction("pin", if (viewer.pinned) AqIcons3.pinOff else AqIcons3.pin,
                                    if (viewer.pinned) "Unpin" else "Pin") { vm.togglePin() })
                            }
                            if (can.addMembers) add(GroupInfoAction("add", AqIcons3.userPlus, "Add") { nav.openGroupAddMembers(groupId) })
                        }
                        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
                            item("hero") {
                                // The photo flag is set only when the group has an avatar URL, so
                                // tapping an empty avatar opens nothing.
                                GroupInfoHeroItem(group, { showPhoto = group.avatarUrl != null }, { nav.openGroupEdit(groupId) }, true)
                            }
                            // The moderation banner appears only for a viewer who is not a member.
                            if (!viewer.isMember) item("moderation") {
                                GroupInfoModerationItem(viewer, st, vm::joinAsOwner, { nav.openGroup(groupId, 0L) }, true)
                            }
                            item("tiles") { GroupInfoTilesItem(tiles, true) }
                            item("about") { GroupInfoAboutItem(group, viewer, { nav.openGroupEdit(groupId) }, nav.openUrl, true) }
                            // The media card is left out while st.hidden is true.
                            if (!st.hidden) item("media") {
                                GroupInfoMediaItem(st, { nav.openMedia("group", groupId) }, { nav.openStarred("group", groupId) }, true)
                            }
                            item("privacy") {
                                GroupInfoPrivacyItem(group, viewer, st, vm::requestPrivacy, { nav.openGroupPrivacy(groupId) }, true)
                            }
                            // The card item classes are invoked inside the item lambdas, as the slots above.
                            if (can.manageInvite) item("invite") { GroupInfoInviteCardItem(
                                st, group, { nav.openGroupInvite(groupId) }, onQr, onShare, true)(this) }
                            if (can.approveRequests) item("requests") { GroupInfoRequestsCardItem(
                                st, { nav.openGroupRequests(groupId) }, true)(this) }
                            item("members") { GroupInfoMembersCardItem(
                                st, group, viewer, myUserId, { nav.openGroupAddMembers(groupId) },
                                { nav.openGroupInvite(groupId) }, { page = "members" }, { sheetKey = it.key },
                                { removing = it }, { vm.loadMembers(reset = true) }, true,
                            )(this) }
                            item("danger") {
                                GroupInfoDangerItem(viewer, { showReport = true }, { confirm = "leave" }, { confirm = "delete" }, true)
                            }
                            // A fixed trailing item keyed "end" closes the list.
                            item("end", content = ComposableSingletonsGroupInfoScreenKt.navBarEndSpacer)
                        }
                    }
                }
            }
        }
        // The snackbar host sits in the outer Box, so it overlays all three pages.
        AqSnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 12.dp))
    }

    // The sheet follows the member's current row, so a role change shows at once.
    val sheetMember = sheetKey?.let { k -> st.members.firstOrNull { it.key == k } ?: st.preview.firstOrNull { it.key == k } }
    // If the member drops out of both lists, the sheet disappears even though sheetKey stays set,
    // and it returns if that key shows up again.
    if (sheetMember != null && viewer != null) {
        GroupMemberSheet(
            sheetMember, viewer, myUserId, "m:${sheetMember.key}" in st.busy,
            onDismiss = { sheetKey = null },
            onMessage = { conv -> sheetKey = null; nav.openDirect(conv, 0L) },
            onSetAdmin = { vm.setAdmin(sheetMember, it) },
            onRemove = { sheetKey = null; removing = sheetMember },
        )
    }
    // Clearing removing before calling the view model closes the dialog at once; a name that
    // cleans down to blank reads "this member".
    removing?.let { m ->
        AqDialog(
            onDismiss = { removing = null },
            title = "Remove ${groupInfoCleanName(m.name).ifBlank { "this member" }}?",
            confirmLabel = "Remove",
            onConfirm = { removing = null; vm.removeMember(m) },
            body = "They stop getting this group's messages. An admin can add them again later.",
            destructive = true,
        )
    }
    // Only "leave" and "delete" draw a dialog; any other value of confirm shows nothing.
    when (confirm) {
        "leave" -> AqDialog(
            onDismiss = { confirm = null }, title = "Leave this group?", confirmLabel = "Leave",
            onConfirm = { confirm = null; vm.leave() },
            body = "You stop getting its messages. An admin can add you again.", destructive = true,
        )
        "delete" -> AqDialog(
            onDismiss = { confirm = null }, title = "Delete this group?", confirmLabel = "Delete",
            onConfirm = { confirm = null; vm.deleteGroup() },
            body = "The group and its messages are removed for everyone. This can't be undone.", destructive = true,
        )
    }
    // The reveal prompt shows while the view model holds a pending reveal, and both of its buttons
    // go back to the view model.
    if (st.revealPending != null) {
        AqDialog(
            onDismiss = vm::cancelReveal, title = "Show every member's name?", confirmLabel = "Show names",
            onConfirm = vm::confirmReveal,
            body = "Everyone's name becomes visible to all members, including on earlier messages.",
        )
    }
    val photo = group?.avatarUrl
    // The viewer needs both the flag and a current avatar URL; if the avatar goes away, the viewer
    // closes while showPhoto stays true.
    if (showPhoto && photo != null) PhotoViewer(photo, { showPhoto = false }, title = group?.name)
    // The sheet is closed before the chosen mute option is sent.
    if (showMute) GroupInfoMuteSheet({ showMute = false }) { showMute = false; vm.mute(it) }
    if (showReport) {
        // The report sheet stays open until vm.report calls its callback, and it is shown as busy
        // while "report" is in st.busy.
        GroupInfoReportSheet("report" in st.busy, { showReport = false }) { reason, details ->
            vm.report(reason, details) { showReport = false }
        }
    }
}
