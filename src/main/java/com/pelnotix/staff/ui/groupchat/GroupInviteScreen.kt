/*
 * Renders the invite-link screen for one group from the state of a GroupInviteViewModel keyed by
 * the group id. The screen binds the model whenever the id changes, and sends the model's toast
 * flow into a snackbar. It shows exactly one branch, picked in this order: removed group, not
 * allowed, load error with no data, the loaded list, or a skeleton while loading. The copy, share
 * and QR actions are built in GroupInviteScreen and passed down as lambdas to the hero card. Busy
 * keys in the state ("enabled", "approval", "reset") disable or spin the matching control, and a
 * local flag opens the reset confirmation dialog.
 */
package com.pelnotix.staff.ui.groupchat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelnotix.staff.getApp
import com.pelnotix.staff.data.GroupInfo
import com.pelnotix.staff.data.GroupLinks
import com.pelnotix.staff.data.InviteInfo
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.main.ChatNav
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqDialog
import com.pelnotix.staff.ui.theme.AqEmptyState
import com.pelnotix.staff.ui.theme.AqGroupAvatar
import com.pelnotix.staff.ui.theme.AqHaptics
import com.pelnotix.staff.ui.theme.AqHeroCard
import com.pelnotix.staff.ui.theme.AqIllustration
import com.pelnotix.staff.ui.theme.AqPrimaryButton
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqSkeletonList
import com.pelnotix.staff.ui.theme.AqSnackbarHost
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqTopBar
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.util.ShellIntents
import kotlinx.coroutines.launch

/**
 * Invite link screen: the link hero with copy, share and QR, the link settings,
 * the join-request queue when approval is on, reset, and a closing note.
 */
@Composable
fun GroupInviteScreen(
    groupId: Long,
    chatNav: ChatNav,
) {
    val nav = chatNav
    // The group id is part of the key, so each group gets its own model instance in the current
    // store and two groups never share invite state.
    val model = viewModel<GroupInviteViewModel>(key = "group-invite-$groupId")
    // Keyed on groupId, so bind runs again only when the id changes, not on every recomposition.
    LaunchedEffect(groupId) { model.bind(groupId) }
    // Collection pauses while the lifecycle is below started, so the screen does not recompose in
    // the background.
    val s by model.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val view = LocalView.current
    val clipboard = LocalClipboardManager.current
    val snack = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Held with remember, not rememberSaveable, so an open reset dialog does not survive a
    // configuration change.
    val confirmReset = remember { mutableStateOf(false) }

    // Keyed on the model, so the collector restarts only for a new model instance. showSnackbar
    // suspends until the current message is gone, so later toasts wait their turn.
    LaunchedEffect(model) { model.toasts.collect { snack.showSnackbar(it) } }

    // Copies the full url, scheme included, not the shortened text shown on the card. The snackbar
    // is launched in a coroutine because showSnackbar suspends and this lambda does not.
    val onCopy: (InviteInfo) -> Unit = { inv ->
        clipboard.setText(AnnotatedString(inv.url))
        AqHaptics.confirm(view)
        scope.launch { snack.showSnackbar("Invite link copied") }
    }
    // Reads the current state at tap time, and the name falls back to empty when no group is
    // loaded. For a group named Team the text is Join “Team” on <brand>: followed by the url.
    val onShare: (InviteInfo) -> Unit = { inv ->
        val name = s.group?.name.orEmpty()
        val brand = getApp(context).store.settings.businessName
        ShellIntents.shareText(
            context,
            "Join \u201c$name\u201d on $brand: ${inv.url}",
            "Share invite link",
        )
    }
    // A blank result from GroupLinks.qr opens nothing, so the QR button then does nothing and
    // shows no message.
    val onQr: (InviteInfo) -> Unit = { inv ->
        val qr = GroupLinks.qr(inv.qrUrl)
        if (qr.isNotBlank()) nav.openUrl(qr)
    }

    // A Box is used so the snackbar host can overlay the column at the bottom centre.
    Box(Modifier.fillMaxSize().background(Aq.sand), contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxSize()) {
            AqTopBar("Invite link", onBack = nav.back, subtitle = s.group?.name)
            // Copied into locals so the when branches can smart-cast them; delegated state
            // properties cannot be smart-cast.
            val gone = s.gone
            val error = s.error
            val group = s.group
            val invite = s.invite
            // Order matters. A removed group wins over every other case, then the not-allowed
            // case. An error only replaces the screen when group or invite is missing, so an error
            // with both present still shows the list.
            when {
                gone != null -> GroupInfoGoneState(gone, "", nav.back)
                s.notAllowed ->
                    AqEmptyState(
                        AqIllustration.PrivacyPrivate,
                        "Only admins can share this group",
                        "Ask a group admin for the invite link.",
                        Modifier.padding(top = 32.dp),
                        "Go back",
                        nav.back,
                        true,
                    )
                (group == null || invite == null) && error != null ->
                    GroupInfoErrorState(error, model::load, title = "Could not load the invite link")
                // Both group and invite must be present here, so every item below can use them
                // without null checks.
                group != null && invite != null -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(start = 16.dp, top = 6.dp, end = 16.dp, bottom = 48.dp),
                    ) {
                        item(key = "card") {
                            // With the link disabled, copy, share and QR are not offered at all.
                            // The off card shows only the turn-on button, which spins while the
                            // "enabled" key is busy.
                            if (invite.enabled) {
                                GroupInviteHeroCard(
                                    group,
                                    invite,
                                    { onCopy(invite) },
                                    { onShare(invite) },
                                    { onQr(invite) },
                                )
                            } else {
                                GroupInviteOffCard(s.busy.contains("enabled")) { model.setEnabled(true) }
                            }
                        }
                        item(key = "settings") {
                            Spacer(Modifier.height(12.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text("Approve new members", style = AqType.headline, color = Aq.text)
                                    Text("An admin lets each person in.", style = AqType.rowSubtitle, color = Aq.muted)
                                }
                                // Shows the server's approval value rather than a local one, and
                                // is disabled while "approval" is busy, so a second toggle cannot
                                // start before the first finishes.
                                Switch(
                                    checked = invite.joinApproval,
                                    onCheckedChange = { model.setApproval(it) },
                                    enabled = !s.busy.contains("approval"),
                                )
                            }
                        }
                        // This item exists only while approval is on. The count falls back to 0
                        // when viewer is null, and tapping opens the request list for this group.
                        if (invite.joinApproval) item(key = "requests") {
                            Spacer(Modifier.height(12.dp))
                            Text(
                                "Join requests (${s.viewer?.pendingRequests ?: 0})",
                                style = AqType.headline,
                                color = Aq.text,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable(role = Role.Button) { nav.openGroupRequests(groupId) }
                                    .padding(vertical = 12.dp),
                            )
                        }
                        // Tapping only opens the confirmation dialog; the reset itself runs from
                        // the dialog's confirm action.
                        item(key = "reset") {
                            Text(
                                "Reset link",
                                style = AqType.calloutStrong,
                                color = Aq.text,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable(role = Role.Button) { confirmReset.value = true }
                                    .padding(vertical = 12.dp),
                            )
                        }
                        // Closing caption that reuses the loaded group's name.
                        item(key = "note") {
                            Text(
                                "Anyone with the link can find ${group.name}.",
                                style = AqType.caption,
                                color = Aq.muted,
                            )
                        }
                    }
                }
                else -> AqSkeletonList(rows = 4, rowHeight = 44.dp)
            }
        }
        // Placed after the column in the Box, so snackbars draw above the content and clear the
        // navigation bar.
        AqSnackbarHost(snack, modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 12.dp))
    }

    // Drawn outside the Box, so the dialog can show whichever branch is on screen.
    if (confirmReset.value) {
        // onConfirm closes the dialog before calling reset, so this busy value only shows if the
        // dialog is opened again while a reset is still running.
        val resetting = s.busy.contains("reset")
        AqDialog(
            onDismiss = { confirmReset.value = false },
            title = "Reset the invite link?",
            body =
                "The current link stops working at once. People who already joined stay in the group.",
            confirmLabel = "Reset link",
            onConfirm = {
                confirmReset.value = false
                model.reset()
            },
            destructive = true,
            busy = resetting,
        )
    }
}

/**
 * Dark hero card with a header row (avatar ring, name, join mode), the tappable link text, and a
 * row of three actions. onCopy is wired to both the link box and the Copy button, so both behave
 * the same.
 */
@Composable
internal fun GroupInviteHeroCard(
    group: GroupInfo,
    invite: InviteInfo,
    onCopy: () -> Unit,
    onShare: () -> Unit,
    onQr: () -> Unit,
) {
    val heroText = Aq.onHero
    val wash = Aq.onHero.copy(alpha = 0.14f)
    val edge = Aq.onHero.copy(alpha = 0.2f)
    val display = invite.url.removePrefix("https://").removePrefix("http://")
    AqHeroCard {
        // The 52dp box with 2dp padding on each side leaves exactly 48dp for the avatar. The
        // border draws over that padding without taking up layout space.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The group mark inside a faint ring.
            Box(
                Modifier
                    .size(52.dp)
                    .border(2.dp, edge, AqShapes.groupAvatar)
                    .padding(2.dp),
            ) {
                AqGroupAvatar(group.avatarUrl, group.name, size = 48.dp, privacy = group.privacy.preset)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(group.name, style = AqType.headline, color = heroText, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // Describes how joining works from joinApproval alone, cut to one line.
                Text(
                    if (invite.joinApproval) "People ask to join, an admin approves" else "Anyone with the link can join",
                    style = AqType.caption,
                    color = heroText.copy(alpha = 0.82f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Spacer(Modifier.height(16.dp))
        // The link itself; tap to copy.
        Box(
            Modifier
                .fillMaxWidth()
                .clip(AqShapes.field)
                .background(wash)
                .border(1.dp, edge, AqShapes.field)
                .clickable(onClickLabel = "Copy link", role = Role.Button, onClick = onCopy)
                .padding(horizontal = 14.dp, vertical = 12.dp),
        ) {
            Text(display, style = AqType.calloutStrong, color = heroText, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.height(14.dp))
        // Each of the three buttons has weight 1f, so each gets a third of the width left after
        // the two 10dp gaps.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            GroupInviteHeroButton(AqIcons3.copy, "Copy", onCopy, Modifier.weight(1f))
            GroupInviteHeroButton(AqIcons3.share, "Share", onShare, Modifier.weight(1f))
            GroupInviteHeroButton(AqIcons3.qr, "QR code", onQr, Modifier.weight(1f))
        }
    }
}

/**
 * One tile-style action: an icon over a one-line label on the same translucent wash as the link
 * box. The tile is at least minHeight tall, 66dp by default.
 */
@Composable
private fun GroupInviteHeroButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    minHeight: androidx.compose.ui.unit.Dp = 66.dp,
) {
    val text = Aq.onHero
    Column(
        modifier
            .heightIn(min = minHeight)
            .clip(AqShapes.field)
            .background(Aq.onHero.copy(alpha = 0.14f))
            .clickable(onClickLabel = label, role = Role.Button, onClick = onClick)
            .padding(vertical = 10.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon has no content description because the label text below and the clickable's
        // onClickLabel already name the action.
        Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = text)
        Spacer(Modifier.height(4.dp))
        Text(label, style = AqType.subhead, color = text, maxLines = 1)
    }
}

/** The "link off" card with the turn-on action. */
@Composable
internal fun GroupInviteOffCard(busy: Boolean, onTurnOn: () -> Unit) {
    // The card's only action is the full-width button, which shows its loading state while busy is
    // true.
    AqCard(verticalPadding = 18.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            GroupInfoTile(AqIcons3.link, AqTone.Neutral, 44.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("The invite link is off", style = AqType.headline, color = Aq.text)
                Text("Turn it on to let people join with a link.", style = AqType.rowSubtitle, color = Aq.muted)
            }
        }
        Spacer(Modifier.height(14.dp))
        AqPrimaryButton(
            text = "Turn on the link",
            onClick = onTurnOn,
            modifier = Modifier.fillMaxWidth(),
            loading = busy,
        )
    }
}
