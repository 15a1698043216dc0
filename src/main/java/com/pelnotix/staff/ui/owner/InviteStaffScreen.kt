/*
 * Builds the owner screen for getting staff onto the app: a hero card with the install link and
 * copy and share actions, a numbered install guide, a sign-in note, and a list of per-person login
 * reminders. Only the reminders section reads InviteStaffViewModel state; the link, guide and
 * sign-in note are static. Each reminder row passes its user's name, email and row url to
 * ownerLoginText and shares the result through ownerShare. Private composables draw the hero
 * buttons, the numbered step rows and the staff rows.
 */
package com.pelnotix.staff.ui.owner

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelnotix.staff.data.Links
import com.pelnotix.staff.data.StaffRow
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.common.NameWithBadge
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqHaptics
import com.pelnotix.staff.ui.theme.AqHeroCard
import com.pelnotix.staff.ui.theme.AqAvatar
import com.pelnotix.staff.ui.theme.AqGhostButton
import com.pelnotix.staff.ui.theme.AqSecondaryButton
import com.pelnotix.staff.ui.theme.AqSectionHeader
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqSkeleton
import com.pelnotix.staff.ui.theme.AqTag
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqTopBar
import com.pelnotix.staff.ui.theme.AqType

/**
 * The list order is the order shown, and each position sets the step number. The last entry is
 * drawn with the highlighted badge. The section header text "4 steps for your staff" is written
 * separately, so it must change when entries are added or removed.
 */
private val INVITE_STEPS = listOf(
    "Open the link on the phone and tap Download. If Chrome says the file can harm your device, tap Download anyway.",
    "Open the downloaded file. When asked, allow Install unknown apps for Chrome or Files.",
    "If Google Play Protect says App blocked, tap More details, then Install anyway.",
    "Open Pelnotix Staff and sign in with the email and password you created.",
)

/**
 * Install link + 4-step guide (for Play Protect / unknown-app warnings) + per-person login reminders.
 */
@Composable
fun InviteStaffScreen(
    onBack: () -> Unit,
    model: InviteStaffViewModel = viewModel(),
) {
    // The context is captured during composition because the click lambdas below are not
    // composable and cannot read LocalContext themselves.
    val ctx = LocalContext.current
    // The delegated state makes the screen recompose on every new state, and collection pauses
    // while the lifecycle is below started.
    val ui by model.state.collectAsStateWithLifecycle()
    // One read of the link feeds the displayed text, the copy action and the share text, so all
    // three always match.
    val link = Links.install

    Column(Modifier.fillMaxSize().background(Aq.sand)) {
        AqTopBar(
            title = "Invite staff",
            onBack = onBack,
            subtitle = "Get your team onto the app",
        )
        // The top bar sits outside this scrolling column, so it stays fixed while the content
        // scrolls. The padding comes after verticalScroll, so it pads the scrolled content and not
        // the viewport.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(top = 6.dp, bottom = 28.dp),
        ) {
            // MARK: Install link hero
            AqHeroCard(Modifier.padding(horizontal = 16.dp, vertical = 6.dp).ownerEnter(0)) {
                Text("App install link", style = AqType.overline, color = Aq.onHeroMuted)
                Spacer(Modifier.height(6.dp))
                Text(
                    link,
                    style = AqType.titleSmall,
                    color = Aq.onHero,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "Send this link to your staff. It opens the install page with the Download button and help for every phone brand.",
                    style = AqType.callout,
                    color = Aq.onHeroMuted,
                )
                Spacer(Modifier.height(16.dp))
                // Both buttons use weight(1f), so they split the row width equally whatever their
                // label lengths.
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    InviteHeroButton(
                        "Copy link",
                        AqIcons3.copy,
                        primary = false,
                        onClick = { ownerCopy(ctx, "Install link", link) },
                        modifier = Modifier.weight(1f),
                    )
                    InviteHeroButton(
                        "Share",
                        AqIcons3.share,
                        primary = true,
                        onClick = { ownerShare(ctx, "Share the install link", "Install the Pelnotix Staff app: $link") },
                        modifier = Modifier.weight(1f),
                    )
                }
            }

            // MARK: 4-step install guide
            AqSectionHeader("4 steps for your staff")
            AqCard(horizontalPadding = 16.dp) {
                // The displayed number is index + 1, and the last flag is true only when index
                // equals size - 1. With four steps, the numbers are 1 to 4 and only step 4 is
                // highlighted.
                INVITE_STEPS.forEachIndexed { index, step ->
                    InviteStepRow(index + 1, step, index == INVITE_STEPS.size - 1)
                }
                Spacer(Modifier.height(4.dp))
                AqGhostButton(
                    text = "Open the install help page",
                    onClick = { ownerOpenUrl(ctx, Links.installHelp) },
                    icon = AqIcons3.info,
                )
            }

            // MARK: Sign in
            AqSectionHeader("Sign in")
            AqCard(horizontalPadding = 16.dp) {
                Text(
                    "Each person signs in with the email and password you set when you added them.",
                    style = AqType.callout,
                    color = Aq.text,
                )
            }

            // MARK: Per-person login reminders
            AqSectionHeader("Login reminders")
            // These values are copied into locals so loadError smart-casts to a non-null String
            // when it is passed as the error card's message.
            val loading = ui.loading
            val loadError = ui.error
            // The branch order matters. Loading wins over everything. The error card appears only
            // when no staff rows are held, so an error with an earlier non-empty list still shows
            // that list.
            when {
                loading -> AqCard(horizontalPadding = 16.dp, verticalPadding = 4.dp) {
                    // The skeleton count is fixed at three and does not depend on how many staff
                    // will load.
                    repeat(3) {
                        AqSkeleton(Modifier.fillMaxWidth().padding(6.dp).height(54.dp))
                    }
                }
                loadError != null && ui.staff.isEmpty() -> OwnerErrorCard(
                    title = "Could not load your staff",
                    message = loadError,
                    onRetry = { model.load() },
                )
                else -> {
                    // Owner accounts are dropped, so a list holding only the owner shows the empty
                    // state instead of reminder rows.
                    val people = ui.staff.filter { !it.user.isOwner }
                    if (people.isEmpty()) {
                        AqCard(horizontalPadding = 16.dp) {
                            OwnerEmptyState(AqIcons3.person, "No staff to invite yet", "Add someone from Staff first, then you can send their login reminder here.")
                        }
                    } else {
                        AqCard(horizontalPadding = 16.dp, verticalPadding = 4.dp) {
                            Text(
                                "A reminder has their email and the app link. It never contains a password.",
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                                color = Aq.muted,
                                style = AqType.rowSubtitle,
                            )
                            // A divider goes before every row except the first, so dividers sit
                            // only between rows.
                            people.forEachIndexed { index, row ->
                                if (index > 0) OwnerDivider(66.dp)
                                InviteStaffRow(row) {
                                    // The reminder text is built from the row's own user name,
                                    // email and url. The fourth argument is passed as null here.
                                    ownerShare(
                                        ctx,
                                        "Share login reminder",
                                        ownerLoginText(row.user.name, row.user.email, row.url, null),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun InviteHeroButton(
    title: String,
    icon: ImageVector,
    primary: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The view is read during composition so the click handler can trigger haptic feedback on it.
    val haptics = LocalView.current
    val shape = AqShapes.button
    // A primary button gets a solid surface fill with accent text. A non-primary button gets the
    // hero foreground colour at 16% alpha as its fill.
    val bg = if (primary) Aq.surface else Aq.onHero.copy(alpha = 0.16f)
    val fg = if (primary) Aq.accentText else Aq.onHero
    Row(
        modifier = modifier
            .heightIn(min = 52.dp)
            .clip(shape)
            .then(if (primary) Modifier.background(bg) else Modifier.background(bg).border(1.dp, Aq.onHero.copy(alpha = 0.24f), shape))
            .clickable(onClickLabel = title, role = Role.Button) {
                AqHaptics.tap(haptics)
                onClick()
            }
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // The icon has no content description because the title text beside it already labels the
        // button.
        Icon(icon, null, modifier = Modifier.size(20.dp), tint = fg)
        Spacer(Modifier.width(8.dp))
        Text(title, style = AqType.button, color = fg, maxLines = 1)
    }
}

@Composable
private fun InviteStepRow(number: Int, text: String, primary: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(CircleShape)
                .then(if (primary) Modifier.background(Aq.bubbleOwnBrush) else Modifier.background(Aq.accentSoft)),
            contentAlignment = Alignment.Center,
        ) {
            Text("$number", style = AqType.subhead, color = if (primary) Aq.onBubbleOwn else Aq.accentText)
        }
        Spacer(Modifier.width(12.dp))
        // The row aligns children to the top, so the 4.dp top padding moves the text's first line
        // down toward the badge's centre.
        Text(text, modifier = Modifier.weight(1f).padding(top = 4.dp), style = AqType.callout, color = Aq.text)
    }
}

@Composable
private fun InviteStaffRow(row: StaffRow, onSend: () -> Unit) {
    val user = row.user
    Row(
        Modifier.fillMaxWidth().heightIn(min = 68.dp).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar gets the user's url, name and id as its seed.
        AqAvatar(url = user.avatarUrl, name = user.name, seed = user.id, size = 42.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                NameWithBadge(
                    user.name,
                    verified = user.verified,
                    modifier = Modifier.weight(1f),
                    fontSize = 15.5.sp,
                    weight = FontWeight.SemiBold,
                    size = 15.dp,
                )
                // The "Turned off" tag appears only for inactive rows. The Remind button stays
                // available for them.
                if (!row.isActive) {
                    Spacer(Modifier.width(6.dp))
                    AqTag("Turned off", tone = AqTone.Danger)
                }
            }
            Text(user.email, style = AqType.rowSubtitle, color = Aq.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(3.dp))
            // One flag picks both the label and the tone, success when installed and warning when
            // not, so they cannot disagree.
            AqTag(
                if (row.appInstalled) "App on their phone" else "App not installed yet",
                tone = if (row.appInstalled) AqTone.Success else AqTone.Warning,
            )
        }
        Spacer(Modifier.width(8.dp))
        // The compact secondary button hands its click straight to onSend, which the screen wires
        // to share this row's reminder.
        AqSecondaryButton("Remind", onSend, icon = AqIcons3.send, compact = true)
    }
}
