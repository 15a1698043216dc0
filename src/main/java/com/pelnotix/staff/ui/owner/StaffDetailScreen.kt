package com.pelnotix.staff.ui.owner

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.pelnotix.staff.data.Links
import com.pelnotix.staff.data.StaffRow
import com.pelnotix.staff.data.User
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.common.ratingText
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqHeroHeader
import com.pelnotix.staff.ui.theme.AqIconButton
import com.pelnotix.staff.ui.theme.AqIconTile
import com.pelnotix.staff.ui.theme.AqListRow
import com.pelnotix.staff.ui.theme.AqPrimaryButton
import com.pelnotix.staff.ui.theme.AqSectionHeader
import com.pelnotix.staff.ui.theme.AqSnackbarHost
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.theme.aqGlass
import com.pelnotix.staff.ui.thread.PhotoViewer

// === helpers (module-level private) ============================================

private fun staffRole(
    user: com.pelnotix.staff.data.User,
    loadedTeams: TeamsByUser?,
    owner: Boolean,
): String = when {
    // Order matters: the owner check runs before the enabled check, so the owner always reads
    // "Owner". A disabled account reads "Disabled" whatever teams it belongs to. Owning a team
    // outranks being admin of one. With loadedTeams null, the result can only be Owner, Disabled
    // or Staff.
    owner -> "Owner"
    !user.enabled -> "Disabled"
    loadedTeams != null && loadedTeams.ownedTeams.isNotEmpty() -> "Sub admin"
    loadedTeams != null && loadedTeams.adminTeams.isNotEmpty() -> "Group admin"
    else -> "Staff"
}

private fun shareStaffLink(
    context: Context,
    user: User,
    url: String,
) {
    // This sends plain text in the form "name: url" to any app that accepts ACTION_SEND.
    context.startActivity(
        Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, "${user.name}: $url")
        },
    )
}

// === composables ================================================================

@Composable
fun StaffDetailScreen(
    staffId: Long,
    onBack: () -> Unit,
    onOpenReviews: (Long) -> Unit,
    onOpenChat: (Long) -> Unit,
    vm: StaffDetailViewModel = viewModel(),
) {
    val context = LocalContext.current
    val view = LocalView.current
    val st by vm.state.collectAsStateWithLifecycle()
    val host = remember { SnackbarHostState() }
    val scroll = rememberScrollState()
    // The top bar turns to glass and shows the name once the hero has scrolled away.
    val scrolled by remember { derivedStateOf { scroll.value > 160 } }

    // Rebinding is keyed on staffId, so opening another account on the same screen instance loads
    // that account.
    LaunchedEffect(staffId) { vm.bind(staffId) }
    // Keyed on Unit, this collector lives as long as the screen and shows each toast as a snackbar
    // in turn.
    LaunchedEffect(Unit) {
        vm.toasts.collect { host.showSnackbar(it) }
    }

    // These flags use remember, not rememberSaveable, so open dialogs and sheets are not restored
    // after the activity is recreated.
    var showEdit by remember { mutableStateOf(false) }
    var showSlug by remember { mutableStateOf(false) }
    var showPassword by remember { mutableStateOf(false) }
    var showDisable by remember { mutableStateOf(false) }
    var subAction by remember { mutableStateOf<String?>(null) }
    var showEndSub by remember { mutableStateOf(false) }
    var photo by remember { mutableStateOf<String?>(null) }

    // A row left over from another account is not shown.
    val row = st.row?.takeIf { it.id == staffId }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Aq.sand)
            .imePadding(),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scroll),
        ) {
            AqHeroHeader {
                // This leaves room for the 56dp top bar, which is drawn over the top of the
                // scrolling column.
                Spacer(Modifier.height(56.dp))
                if (row == null) {
                    StaffDetailHeroSkeleton()
                } else {
                    StaffDetailHero(row)
                }
                Spacer(Modifier.height(18.dp))
            }

            // The error state shows only once loading has stopped. A retry through vm.load()
            // brings back the skeleton cards until the load settles again.
            if (row == null) {
                val error = st.error
                if (error != null && !st.loading) {
                    OwnerErrorState(
                        "Could not load this account",
                        error,
                        { vm.load() },
                        Modifier.padding(top = 24.dp),
                    )
                } else {
                    OwnerCardSkeleton(92.dp)
                    OwnerCardSkeleton(84.dp)
                    OwnerCardSkeleton(260.dp)
                }
            } else {
                val u = row.user
                val isOwner = u.isOwner
                // A link from the server wins over one built from the slug. When both are blank
                // the link is empty, and that hides the copy and share tiles and the chat link
                // card.
                val link = when {
                    row.url.isNotBlank() -> row.url
                    row.slug.isNotBlank() -> "${Links.website}/c/${row.slug}"
                    else -> ""
                }
                // The prefix is whatever the link holds before the slug, so the preview keeps the
                // real host and path. For example, link "<site>/c/anna" with slug "anna" gives
                // prefix "<site>/c/". When the link is empty or does not end with the slug, the
                // prefix falls back to the website's "/c/" path.
                val linkPrefix = if (link.isNotBlank() && row.slug.isNotBlank() && link.endsWith(row.slug)) {
                    link.removeSuffix(row.slug)
                } else {
                    "${Links.website}/c/"
                }

                // Tiles split the row width equally, so there are two tiles without a link and
                // four with one.
                val actions = ArrayList<StaffDetailAction>()
                if (link.isNotBlank()) {
                    actions.add(StaffDetailAction(AqIcons3.copy, "Copy link") { ownerCopy(context, "Chat link", link) })
                    actions.add(StaffDetailAction(AqIcons3.share, "Share link") { shareStaffLink(context, u, link) })
                }
                actions.add(StaffDetailAction(AqIcons3.star, "Reviews") { onOpenReviews(row.id) })
                actions.add(
                    StaffDetailAction(AqIcons3.key, "Password") {
                        // Dialog state is cleared before opening, so an error or done flag from an
                        // earlier attempt never shows in the new dialog.
                        vm.clearDialog()
                        showPassword = true
                    },
                )
                StaffDetailActionTiles(actions)

                AqCard(contentPadding = 16.dp, spacing = 12.dp) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OwnerMiniStat("Customers", row.customersCount.toString(), Modifier.weight(1f))
                        OwnerStatDivider()
                        OwnerMiniStat("Open chats", row.openChats.toString(), Modifier.weight(1f))
                        OwnerStatDivider()
                        OwnerMiniStat("Groups", row.groupsCount.toString(), Modifier.weight(1f))
                        OwnerStatDivider()
                        // With no ratings the stat reads "Rating" with an en dash instead of an
                        // average. Tapping still opens reviews.
                        OwnerMiniStat(
                            if (u.ratingCount > 0) ownerPlural(u.ratingCount, "review") else "Rating",
                            if (u.ratingCount > 0) ratingText(u.ratingAvg) else "\u2013",
                            Modifier.weight(1f),
                            onClick = { onOpenReviews(row.id) },
                        )
                    }
                }

                if (link.isNotBlank()) {
                    AqCard(contentPadding = 16.dp, spacing = 12.dp) {
                        Text("Chat link", style = AqType.rowTitleStrong, color = Aq.text)
                        Spacer(Modifier.height(2.dp))
                        Text(
                            link,
                            style = AqType.rowSubtitle,
                            color = Aq.muted,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.clickable { ownerCopy(context, "Chat link", link) },
                        )
                    }
                }

                AqSectionHeader("Activity")
                AqCard(contentPadding = 16.dp, spacing = 12.dp) {
                    Text(
                        when {
                            isOwner -> "Owner account"
                            row.isActive -> "Account on"
                            else -> "Account off"
                        },
                        style = AqType.rowTitleStrong,
                        color = Aq.text,
                    )
                    Spacer(Modifier.height(2.dp))
                    Text(u.email, style = AqType.rowSubtitle, color = Aq.muted)
                }

                // Subscription controls never appear for the owner or when subscriptions are not
                // enabled.
                if (!isOwner && st.subEnabled) {
                    AqSectionHeader("Subscription")
                    StaffDetailSubscriptionCard(
                        st,
                        row,
                        {
                            vm.clearSubError()
                            subAction = "paid"
                        },
                        {
                            vm.clearSubError()
                            subAction = "free"
                        },
                        {
                            vm.clearSubError()
                            showEndSub = true
                        },
                        { vm.moreLedger() },
                        { url -> photo = url },
                    )
                }

                AqSectionHeader("Permissions")
                AqCard(contentPadding = 16.dp, spacing = 12.dp) {
                    // The switch is locked for the owner, while a save is running, and while the
                    // account is off.
                    OwnerSwitchRow(
                        "Sub admin",
                        u.isSubOwner,
                        { vm.setSubOwner(it) },
                        subtitle = if (isOwner) "The owner has every permission." else "Can manage staff and teams.",
                        enabled = !st.saving && !isOwner && row.isActive,
                        icon = AqIcons3.shield,
                    )
                }

                AqSectionHeader("Sign-in and sessions")
                AqCard(contentPadding = 16.dp, spacing = 12.dp) {
                    Row(
                        modifier = Modifier.padding(vertical = 6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        AqIconTile(AqIcons3.shield, tone = AqTone.Info)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text("Always signed in", color = Aq.text, style = AqType.rowTitleStrong)
                            Spacer(Modifier.height(2.dp))
                            Text(
                                "Staff stay signed in on the app and the website. Sessions never expire on their own: they end only when the person signs out, when you turn the account off, or when you reset the password.",
                                color = Aq.muted,
                                style = AqType.rowSubtitle,
                            )
                        }
                    }
                    OwnerDivider(46.dp)
                    // Turning the account on applies at once. Turning it off always goes through
                    // the confirm dialog first.
                    OwnerSwitchRow(
                        "Account on",
                        row.isActive,
                        { on ->
                            if (on) {
                                vm.setActive(true)
                            } else {
                                showDisable = true
                            }
                        },
                        subtitle = when {
                            isOwner -> "The owner account always stays on."
                            row.isActive -> "Turning it off: This signs them out of the app and the website."
                            else -> "Turned off. Turn it on to let them sign in again."
                        },
                        enabled = !st.saving && !isOwner,
                        icon = AqIcons3.userCheck,
                    )
                }

                AqSectionHeader("Edit")
                AqCard(contentPadding = 16.dp, spacing = 8.dp) {
                    AqListRow(
                        AqIcons3.edit,
                        "Name and email",
                        {
                            vm.clearDialog()
                            showEdit = true
                        },
                        subtitle = u.name + " \u00b7 " + u.email,
                    )
                    AqListRow(
                        AqIcons3.link,
                        "Change link name",
                        {
                            vm.clearDialog()
                            showSlug = true
                        },
                        subtitle = if (row.slug.isBlank()) "No link yet" else "/c/" + row.slug,
                    )
                    AqListRow(
                        AqIcons3.key,
                        "Reset password",
                        {
                            vm.clearDialog()
                            showPassword = true
                        },
                        subtitle = "Choose a new password. This signs them out of the app and the website.",
                    )
                }

                AqSectionHeader("Teams")
                AqCard(contentPadding = 16.dp) {
                    if (st.teams.isEmpty()) {
                        Text(
                            "No teams yet. Create teams from the Staff tab.",
                            color = Aq.muted,
                            style = AqType.callout,
                        )
                    } else {
                        Text(
                            "Tap a team to add or remove this person.",
                            color = Aq.muted,
                            style = AqType.rowSubtitle,
                        )
                        Spacer(Modifier.height(10.dp))
                        OwnerChipRow(spacing = 0.dp) {
                            // A chip is highlighted when the user's id is in the team's memberIds.
                            // Tapping asks for the opposite membership. Taps are ignored while a
                            // save runs.
                            st.teams.forEach { team ->
                                val member = u.id in team.memberIds
                                Text(
                                    team.name,
                                    style = AqType.callout,
                                    color = if (member) Aq.accentText else Aq.text,
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(999.dp))
                                        .background(if (member) Aq.accentSoft else Aq.surface)
                                        .clickable(enabled = !st.saving) { vm.toggleTeam(team.id, !member) }
                                        .padding(horizontal = 12.dp, vertical = 6.dp),
                                )
                            }
                        }
                    }
                }

                AqSectionHeader("Danger zone")
                AqCard(contentPadding = 16.dp) {
                    if (isOwner) {
                        Text(
                            "The owner account cannot be turned off.",
                            color = Aq.muted,
                            style = AqType.callout,
                        )
                    } else if (row.isActive) {
                        Text("Turn off account", color = Aq.text, style = AqType.headline)
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "This signs them out of the app and the website. They cannot sign in again until you turn the account back on. Their customers and chats stay.",
                            color = Aq.muted,
                            style = AqType.callout,
                        )
                        Spacer(Modifier.height(14.dp))
                        OwnerDangerButton(
                            "Turn off account",
                            { showDisable = true },
                            enabled = !st.saving,
                        )
                    } else {
                        Text("This account is turned off", color = Aq.text, style = AqType.headline)
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "Turn it on to let this person sign in again.",
                            color = Aq.muted,
                            style = AqType.callout,
                        )
                        Spacer(Modifier.height(14.dp))
                        AqPrimaryButton(
                            "Turn account on",
                            { vm.setActive(true) },
                            Modifier.fillMaxWidth(),
                            !st.saving,
                        )
                    }
                }

                // The fixed gap plus the navigation bar inset keep the last card clear of the
                // system bar.
                Spacer(Modifier.height(28.dp))
                Spacer(Modifier.navigationBarsPadding())

                // Every dialog below sits inside the loaded-row branch. If the row becomes null,
                // any open dialog leaves the screen with it.
                if (showEdit) {
                    StaffDetailEditDialog(
                        u.name,
                        u.email,
                        st.dialogBusy,
                        st.dialogError,
                        { name, email -> vm.updateProfile(name, email) { showEdit = false } },
                        { showEdit = false },
                    )
                }
                if (showSlug) {
                    StaffDetailSlugDialog(
                        row.slug,
                        linkPrefix,
                        st.dialogBusy,
                        st.dialogError,
                        { slug -> vm.updateSlug(slug) { showSlug = false } },
                        { showSlug = false },
                    )
                }
                // The password dialog stays open after a reset. passwordDone switches its message
                // and turns the dismiss label into "Done". Dismissing also clears dialog state, so
                // the next opening starts fresh.
                if (showPassword) {
                    StaffDetailPasswordDialog(
                        u.name,
                        u.email,
                        link,
                        st.dialogBusy,
                        st.dialogError,
                        st.passwordDone,
                        { pw -> vm.resetPassword(pw) },
                        {
                            vm.clearDialog()
                            showPassword = false
                        },
                    )
                }
                // subAction holds "paid", "free" or null. Any value other than "paid" is treated
                // as free days.
                val action = subAction
                if (action != null) {
                    val paid = action == "paid"
                    OwnerDaysSheet(
                        if (paid) "Mark as paid" else "Give free days",
                        if (paid) {
                            u.name + " paid you outside the app. The new days start after the current end date (or today)."
                        } else {
                            "A gift for " + u.name + ": their access is extended without a payment."
                        },
                        if (paid) "Mark as paid" else "Give days",
                        if (paid) st.subPeriodDays else 7,
                        st.subBusy,
                        st.subError,
                        { days, note ->
                            if (paid) {
                                // The sheet closes only through this callback. Until then subBusy
                                // and subError drive it.
                                vm.markPaid(days, note) { subAction = null }
                            } else {
                                vm.giveFreeDays(days, note) { subAction = null }
                            }
                        },
                        {
                            vm.clearSubError()
                            subAction = null
                        },
                    )
                }
                if (showEndSub) {
                    OwnerConfirmDialog(
                        "End subscription?",
                        u.name + " cannot chat from now on (no grace period) until they renew or you mark them as paid.",
                        "End subscription",
                        { vm.endSubscription { showEndSub = false } },
                        { showEndSub = false },
                        true,
                        st.subBusy,
                    )
                }
                val photoUrl = photo
                if (photoUrl != null) {
                    PhotoViewer(photoUrl, { photo = null }, title = u.name)
                }
                if (showDisable) {
                    OwnerConfirmDialog(
                        "Turn off " + u.name + "?",
                        "This signs them out of the app and the website. They cannot sign in until you turn the account on again.",
                        "Turn off",
                        {
                            // The dialog closes before the call. It gets no busy flag, so progress
                            // shows only through st.saving on the switches and buttons.
                            showDisable = false
                            vm.setActive(false)
                        },
                        { showDisable = false },
                        true,
                    )
                }
            }
        }

        // The bar comes after the column in the Box, so it draws on top of the content. It takes
        // the glass background only once scrolled, and it pads for the status bar itself.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (scrolled) Modifier.aqGlass(bordered = false, edgeToEdge = true) else Modifier)
                .windowInsetsPadding(WindowInsets.statusBars)
                .heightIn(min = 56.dp)
                .padding(start = 2.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AqIconButton(
                AqIcons3.back,
                "Back",
                onBack,
                tint = if (scrolled) {
                    Aq.accentText
                } else if (Aq.heroHeaders) {
                    Aq.onHero
                } else {
                    Aq.text
                },
            )
            Spacer(Modifier.width(2.dp))
            // The title stays empty until the hero has scrolled away. A null row gives an empty
            // name.
            Text(
                if (scrolled) row?.user?.name.orEmpty() else "",
                Modifier.weight(1f),
                color = Aq.text,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = AqType.headline,
            )
        }

        // The snackbar sits above the navigation bar at the bottom of the Box, over the content.
        AqSnackbarHost(
            host,
            Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 12.dp),
        )
    }
}

@Composable
private fun StaffDetailHero(row: StaffRow) {
    val user = row.user
    AqAccentHero(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        size = 104.dp,
        padding = 24.dp,
        cornerRadius = 32.dp,
    ) {
        // A null online flag counts as offline.
        UserAvatar("ma", user.online == true, user.name, user.photoUrl)
        Spacer(Modifier.height(14.dp))
        Text(
            text = user.name,
            style = AqType.pageTitle.copy(fontWeight = FontWeight.Bold),
            color = Aq.onHero,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(2.dp))
        Text(
            text = user.email,
            style = AqType.headline,
            color = Aq.onHero,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.fillMaxWidth(),
        )
        // The pill's owner flag comes from the role string, not from isOwner.
        val owner = user.role == "owner"
        Spacer(Modifier.height(10.dp))
        AqPill(tone = if (owner) AqTone.Accent else AqTone.Neutral, compact = false) {
            // Teams are passed as null here, so the pill can only read Owner, Disabled or Staff.
            AqText(
                staffRole(user, null, owner),
                AqType.caption.copy(fontWeight = FontWeight.SemiBold),
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
        }
    }
}
@Composable
private fun StaffDetailHeroSkeleton() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(32.dp))
            .background(Aq.accent)
            .border(1.dp, Aq.hairline, RoundedCornerShape(32.dp))
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The skeleton keeps the hero's padding, corner radius and accent background, so the swap
        // to loaded content does not jump.
        SkeletonAvatar(size = 108.dp, tint = Aq.onHero.copy(alpha = 0.14f))
        Spacer(Modifier.height(14.dp))
        SkeletonLine(widthFraction = 0.6f, height = 24.dp, cornerRadius = 8.dp, tint = SkeletonLow)
        Spacer(Modifier.height(8.dp))
        SkeletonLine(widthFraction = 0.72f, height = 14.dp, cornerRadius = 6.dp, tint = SkeletonLow)
        Spacer(Modifier.height(12.dp))
        SkeletonLine(widthFraction = 0.4f, height = 26.dp, cornerRadius = 999.dp, tint = SkeletonLow)
    }
}
@Composable
internal fun StaffDetailActionTiles(actions: List<StaffDetailAction>) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // In vivid mode tiles use glass with no shadow. Otherwise they get a border and a shadow.
        actions.forEach { action ->
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(18.dp))
                    .background(if (Aq.vivid) Aq.glassFill else Aq.surface)
                    .then(
                        if (Aq.vivid) {
                            Modifier.aqGlass(true, false)
                        } else {
                            Modifier.border(1.dp, Aq.stroke, RoundedCornerShape(18.dp))
                        },
                    )
                    .then(
                        if (Aq.vivid) Modifier else Modifier.aqShadow(18.dp),
                    )
                    .aqPressClick(onClick = action.onClick)
                    .padding(vertical = 14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                Box(
                    modifier = Modifier
                        .size(42.dp)
                        .clip(CircleShape)
                        .background(Aq.accentSoft),
                    contentAlignment = Alignment.Center,
                ) {
                    AqIcon(action.icon, action.label, size = 19.dp, tint = Aq.accentText)
                }
                Text(
                    text = action.label,
                    style = AqType.caption.copy(fontWeight = FontWeight.SemiBold),
                    color = Aq.text,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
@Composable
private fun StaffDetailEditDialog(
    name: String,
    email: String,
    busy: Boolean,
    error: String?,
    onSave: (String, String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on the incoming value, so an updated name or email from state resets the field.
    // Otherwise the typed text survives recreation.
    var newName by rememberSaveable(name) { mutableStateOf(name) }
    var newEmail by rememberSaveable(email) { mutableStateOf(email) }
    AqDialog(
        title = "Edit account",
        confirmLabel = "Save",
        busy = busy,
        onConfirm = { onSave(newName, newEmail) },
        onDismiss = onDismiss,
    ) {
        if (error != null) {
            Text(
                error,
                style = AqType.caption,
                color = Aq.danger,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(10.dp))
        }
        AqTextField(
            value = newName,
            onValueChange = { newName = it },
            label = "Name",
            leadingIcon = AqIcons.person,
        )
        Spacer(Modifier.height(10.dp))
        AqTextField(
            value = newEmail,
            onValueChange = { newEmail = it },
            label = "Email",
            leadingIcon = AqIcons.message,
            keyboardType = KeyboardType.Email,
        )
    }
}
@Composable
private fun StaffDetailSlugDialog(
    slug: String,
    prefix: String,
    busy: Boolean,
    error: String?,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on the current slug, so a saved change resets the field to the new value.
    var newSlug by rememberSaveable(slug) { mutableStateOf(slug) }
    AqDialog(
        title = "Change link name",
        confirmLabel = "Save",
        busy = busy,
        onConfirm = { onSave(newSlug) },
        onDismiss = onDismiss,
    ) {
        if (error != null) {
            Text(
                error,
                style = AqType.caption,
                color = Aq.danger,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(10.dp))
        }
        AqTextField(
            value = newSlug,
            onValueChange = { newSlug = it },
            label = "Custom link name",
            leadingIcon = AqIcons.link,
            supportingText = "Only letters, numbers, underscore, and hyphen. The old link will stop working.",
        )
        Spacer(Modifier.height(8.dp))
        // The preview shows the trimmed slug, so leading and trailing spaces never show in it.
        Text(
            "Preview: $prefix${newSlug.trim()}",
            style = AqType.caption,
            color = Aq.muted,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
@Composable
private fun StaffDetailPasswordDialog(
    name: String,
    email: String,
    slug: String?,
    busy: Boolean,
    error: String?,
    done: Boolean,
    onReset: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on email, the field starts empty and clears again when the account changes.
    var password by rememberSaveable(email) { mutableStateOf("") }
    AqDialog(
        title = "Reset password",
        confirmLabel = "Reset and sign out",
        busy = busy,
        dismissLabel = if (done) "Done" else "Cancel",
        onConfirm = { onReset(password) },
        onDismiss = onDismiss,
    ) {
        if (error != null) {
            Text(
                error,
                style = AqType.caption,
                color = Aq.danger,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(10.dp))
        }
        if (done) {
            Text(
                "$name now needs the new password in the app and on the public link.",
                style = AqType.caption,
                color = Aq.success,
            )
            Spacer(Modifier.height(10.dp))
        }
        Text(
            "Resetting the password for $name ($email). Old login tokens stop working immediately.",
            style = AqType.caption,
            color = Aq.muted,
        )
        Spacer(Modifier.height(12.dp))
        AqTextField(
            value = password,
            onValueChange = { password = it },
            label = "New password",
            leadingIcon = AqIcons.lock,
            supportingText = "Minimum 8 characters.",
            keyboardType = KeyboardType.Password,
        )
        // The caller passes the full chat link here. The line shows whenever the value is not
        // null.
        slug?.let { value ->
            Spacer(Modifier.height(8.dp))
            Text(
                "Public link: $value",
                style = AqType.caption,
                color = Aq.muted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
