/*
 * Renders the owner's staff join-link screen from a view model's state and account flows. When no
 * link is loaded it shows an error with retry (once loading has stopped) or placeholder cards.
 * Once loaded it shows a hero card with copy, share and QR actions, a pending-approval notice, a
 * toggle card, a three-step guide and a reset card. The reset confirmation dialog is driven by one
 * remembered flag that is also passed to the reset card. Messages from the view model's toast flow
 * appear in a snackbar over the content.
 */
package com.pelnotix.staff.ui.owner

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelnotix.staff.data.JoinLinkInfo
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqHaptics
import com.pelnotix.staff.ui.theme.AqHeroCard
import com.pelnotix.staff.ui.theme.AqNotice
import com.pelnotix.staff.ui.theme.AqSectionHeader
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqSnackbarHost
import com.pelnotix.staff.ui.theme.AqTopBar
import com.pelnotix.staff.ui.theme.AqType

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OwnerJoinLinkScreen(onBack: () -> Unit, onOpenLink: (String) -> Unit) {
    val vm = viewModel<OwnerJoinLinkViewModel>()
    // The State holder is kept as well as the delegated `ui`, because the holder itself is passed
    // to the toggle and reset content below.
    val uiState = vm.state.collectAsStateWithLifecycle()
    val ui by uiState
    val account by vm.account.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val view = LocalView.current
    val snackbarHost = remember { SnackbarHostState() }
    // The MutableState object goes to JoinLinkResetContent while `confirmReset` reads and writes
    // the same object, so both refer to the one flag that opens the dialog at the bottom.
    val resetAsked = remember { mutableStateOf(false) }
    var confirmReset by resetAsked

    // Keyed on Unit, so it collects for the screen's whole time in composition. showSnackbar
    // suspends until each message is dismissed, so toasts appear one at a time in the order they
    // arrive.
    LaunchedEffect(Unit) { vm.toasts.collect { snackbarHost.showSnackbar(it) } }

    val profile = account
    // Recomputed only when the account value changes; a null name becomes "", which the later
    // ifBlank fallbacks replace with default text.
    val business = remember(profile) { vm.businessName().orEmpty() }
    // Falls back to 0 when the account or its requests are absent, which hides the
    // pending-approval notice.
    val staffJoin = profile?.requests?.staffJoin ?: 0

    Box(Modifier.fillMaxSize().background(Aq.sand)) {
        Column(Modifier.fillMaxSize()) {
            AqTopBar(
                title = "Join link",
                onBack = onBack,
                subtitle = "Staff create their own account",
            )
            // Weight 1 makes the refresh area fill the height left under the top bar. A pull gives
            // a haptic tap and then calls refresh, and the indicator follows `ui.refreshing`.
            PullToRefreshBox(
                isRefreshing = ui.refreshing,
                onRefresh = { AqHaptics.tap(view); vm.refresh() },
                modifier = Modifier.fillMaxWidth().weight(1f),
            ) {
                Column(
                    modifier = Modifier.fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(top = 6.dp, bottom = 40.dp),
                ) {
                    // Copied to a local so the null check smart-casts; `join.url` and `join.qrUrl`
                    // below depend on it.
                    val join = ui.join
                    // With no link, the error view appears only when an error exists and loading
                    // has finished. Otherwise, including while a retry is loading with an old
                    // error still set, the skeletons show.
                    if (join == null) {
                        val error = ui.error
                        if (error != null && !ui.loading) { // local val so the delegated read smart casts
                            OwnerErrorState(
                                title = "Could not load your join link",
                                message = error,
                                onRetry = { vm.load() },
                                modifier = Modifier.padding(top = 32.dp),
                            )
                        } else {
                            // Placeholder cards with fixed heights, shown until a link arrives.
                            OwnerCardSkeleton(height = 236.dp, hero = true)
                            OwnerCardSkeleton(height = 76.dp)
                            OwnerCardSkeleton(height = 180.dp)
                        }
                    } else {
                        // The ownerEnter index rises by one for each card, 0 to 3, in the order
                        // the cards appear.
                        OwnerJoinHero(
                            info = join,
                            business = business,
                            modifier = Modifier.ownerEnter(0),
                            onCopy = { AqHaptics.confirm(view); ownerCopy(context, "Join link", join.url) },
                            onShare = {
                                ownerShare(
                                    context,
                                    subject = "Share join link",
                                    message = "Join ${business.ifBlank { "our team" }} on Pelnotix. " +
                                        "Create your staff account here: ${join.url}",
                                )
                            },
                            onQr = { AqHaptics.tap(view); onOpenLink(join.qrUrl) },
                        )

                        // The wording changes with the count: 1 gives "1 person is waiting…", 3
                        // gives "3 people are waiting…".
                        if (staffJoin > 0) {
                            Box(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                                AqNotice(
                                    text = if (staffJoin == 1) "1 person is waiting for your approval in Staff → Requests."
                                    else "$staffJoin people are waiting for your approval in Staff → Requests.",
                                )
                            }
                        }

                        AqCard(modifier = Modifier.ownerEnter(1), verticalPadding = 16.dp) {
                            // Receives the view model and the State holder rather than a snapshot,
                            // along with the loaded link and the view used for haptics.
                            JoinLinkToggleContent(join, view, vm, uiState)
                        }
                        AqSectionHeader(title = "How it works")
                        AqCard(modifier = Modifier.ownerEnter(2), verticalPadding = 16.dp) {
                            Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
                                OwnerJoinStep(1, "Copy the join link", "Open it on the device that will use it.")
                                OwnerJoinStep(2, "Create an account", "Name, phone number and a PIN or password.")
                                OwnerJoinStep(3, "They wait for you", "Until you approve them in Staff → Requests.")
                            }
                        }
                        AqSectionHeader(title = "Make a new link")
                        AqCard(modifier = Modifier.ownerEnter(3), verticalPadding = 16.dp) {
                            JoinLinkResetContent(join, resetAsked, uiState)
                        }
                    }
                }
            }
        }
        // Declared after the Column inside the same Box, so it draws above the scrolling content.
        // It sits at the bottom, clear of the navigation bar.
        AqSnackbarHost(
            hostState = snackbarHost,
            modifier = Modifier.align(Alignment.BottomCenter)
                .navigationBarsPadding().padding(bottom = 12.dp),
        )
    }

    // Placed outside the Box, so it does not depend on the loaded link. `busy` tracks
    // `ui.resetting`. Confirm passes the view model a callback that clears the flag, so the dialog
    // closes only when reset invokes it. Dismiss clears the flag without resetting.
    if (confirmReset) {
        OwnerConfirmDialog(
            title = "Reset the join link?",
            message = "The old link stops working right away. Anyone who has it will need the new link.",
            confirmLabel = "Reset link",
            destructive = true,
            busy = ui.resetting,
            onConfirm = { vm.reset { confirmReset = false } },
            onDismiss = { confirmReset = false },
        )
    }
}

/**
 * Lays out a header row (icon, business name or fallback, on/off headline, status dot), then the
 * link text and a short explanation, then three equal action tiles. Every visual choice between on
 * and off depends only on `info.enabled`.
 */
@Composable
private fun OwnerJoinHero(
    info: JoinLinkInfo,
    business: String,
    onCopy: () -> Unit,
    onShare: () -> Unit,
    onQr: () -> Unit,
    modifier: Modifier = Modifier,
) {
    AqHeroCard(modifier = modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(44.dp).clip(CircleShape).background(Aq.heroTile)
                    .border(1.dp, Aq.heroTileBorder, CircleShape),
                contentAlignment = Alignment.Center,
            ) { Icon(AqIcons3.userPlus, null, Modifier.size(22.dp), tint = Aq.onHero) }

            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    text = business.ifBlank { "Staff join link" },
                    style = AqType.overline,
                    color = Aq.onHeroMuted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = if (info.enabled) "Join link is on" else "Join link is off",
                    style = AqType.headline,
                    color = Aq.onHero,
                    maxLines = 1,
                )
            }
            // The status dot uses the positive colour when the link is enabled and the warning
            // colour when it is off.
            Box(
                Modifier.size(10.dp).clip(CircleShape)
                    .background(if (info.enabled) Aq.onHeroPositive else Aq.onHeroWarning),
            )
        }

        Spacer(Modifier.height(16.dp))

        // When the link is disabled the URL is dimmed to 70% opacity but still shown, and the copy
        // and share actions stay available.
        Text(
            text = info.url,
            style = AqType.titleSmall,
            fontFamily = FontFamily.Monospace,
            color = Aq.onHero,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.alpha(if (info.enabled) 1f else 0.7f),
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = "New staff open it, create an account and wait for your approval.",
            style = AqType.rowSubtitle,
            color = Aq.onHeroMuted,
        )

        Spacer(Modifier.height(16.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each tile has weight 1, so the three split the row width evenly, with 8dp gaps
            // between them.
            OwnerJoinHeroAction("Copy", AqIcons3.copy, onCopy, Modifier.weight(1f))
            OwnerJoinHeroAction("Share", AqIcons3.share, onShare, Modifier.weight(1f))
            OwnerJoinHeroAction("QR code", AqIcons3.qr, onQr, Modifier.weight(1f))
        }
    }
}

/**
 * A tappable tile that stacks an icon over a one-line label.
 */
@Composable
private fun OwnerJoinHeroAction(
    label: String,
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The clip comes before background and clickable, so both the fill and the press ripple follow
    // the field shape. The min height is applied before the padding, so the 64dp includes the 10dp
    // top and bottom padding.
    Column(
        modifier = modifier
            .clip(AqShapes.field)
            .background(Aq.heroTile)
            .border(1.dp, Aq.heroTileBorder, AqShapes.field)
            .clickable(onClickLabel = label, role = Role.Button, onClick = onClick)
            .heightIn(min = 64.dp)
            .padding(vertical = 10.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon has no content description; the visible label and onClickLabel name the action
        // for accessibility.
        Icon(icon, null, Modifier.size(22.dp), tint = Aq.onHero)
        Spacer(Modifier.height(4.dp))
        Text(
            text = label,
            style = AqType.subhead,
            color = Aq.onHero,
            maxLines = 1,
        )
    }
}

/**
 * One numbered row of the guide: a 28dp circle holding the step number, next to a title and
 * subtitle.
 */
@Composable
private fun OwnerJoinStep(step: Int, title: String, subtitle: String) {
    Row(verticalAlignment = Alignment.Top) {
        Box(
            Modifier.size(28.dp).clip(CircleShape).background(Aq.bubbleOwnBrush),
            contentAlignment = Alignment.Center,
        ) { Text("$step", color = Aq.onBubbleOwn, style = AqType.badgeSmall) }
        Spacer(Modifier.width(12.dp))
        // Weight 1 gives the text column all the width left after the badge and spacer, so long
        // subtitles wrap instead of pushing the row wider.
        Column(Modifier.weight(1f)) {
            Text(title, color = Aq.text, style = AqType.rowTitleStrong)
            Text(subtitle, color = Aq.muted, style = AqType.rowSubtitle)
        }
    }
}
