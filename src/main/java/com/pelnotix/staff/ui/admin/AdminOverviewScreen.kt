/*
 * Renders the admin overview from AdminOverviewViewModel's state. It asks the model to reload if
 * stale when it first enters composition, and pull-to-refresh calls model.refresh after a haptic
 * tap. The layout runs top to bottom: a hero card, then skeletons, an error card or the pending
 * and people cards depending on whether overview data exists, then quick actions and the newest
 * businesses. A floating add button sits over the bottom-end corner. All navigation leaves through
 * AdminNav lambdas or onOpenBusinesses, which always receives the filter "all" here.
 */
package com.pelnotix.staff.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelnotix.staff.data.PlatformOverview
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqFab
import com.pelnotix.staff.ui.theme.AqHaptics
import com.pelnotix.staff.ui.theme.AqHeroCard
import com.pelnotix.staff.ui.theme.AqIconTile
import com.pelnotix.staff.ui.theme.AqSecondaryButton
import com.pelnotix.staff.ui.theme.AqSectionHeader
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqStatTile
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.theme.aqHeroBackground
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Locale

/**
 * The platform overview: headline metrics, pending requests, quick actions
 * and the newest businesses.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminOverviewScreen(
    nav: AdminNav,
    onOpenBusinesses: (String) -> Unit,
    model: AdminOverviewViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so a
    // backgrounded screen does not keep consuming state updates.
    val state by model.state.collectAsStateWithLifecycle()
    val view = LocalView.current
    // Keyed on Unit, so the stale check runs once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { model.reloadIfStale() }
    // Remembered without keys, so the greeting and date are fixed while the screen stays composed:
    // a screen left open across noon keeps saying "Good morning".
    val greeting = remember { adminGreeting() }
    val today = remember { adminTodayLabel() }

    // The Box lets the scrolling content and the floating button overlap. When Aq.heroHeaders is
    // true the background is plain sand; otherwise it is the hero background. Status bar padding
    // keeps everything below the status bar.
    Box(
        Modifier
            .fillMaxSize()
            .then(if (Aq.heroHeaders) Modifier.background(Aq.sand) else Modifier.aqHeroBackground())
            .windowInsetsPadding(WindowInsets.statusBars),
    ) {
        // The refresh lambda is remembered against view and model, so its identity only changes
        // when one of them does.
        PullToRefreshBox(
            isRefreshing = state.refreshing,
            onRefresh = remember(view, model) { { AqHaptics.tap(view); model.refresh() } },
            modifier = Modifier.fillMaxSize(),
        ) {
            // The large bottom padding lets the last card scroll up past the area where the
            // floating button is drawn.
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(top = 10.dp, bottom = 104.dp),
            ) {
                val stats = state.overview
                AdminOverviewHero(greeting, today, stats, onOpenBusinesses)

                // Branch order matters: the skeletons show only with no data while loading, and
                // the error card only with no data and not loading. Once an overview exists, it is
                // shown even while loading or refreshing, so stale numbers replace neither the
                // skeletons nor the error card.
                when {
                    stats == null && state.loading -> {
                        Spacer(Modifier.height(8.dp))
                        AdminCardSkeleton(height = 120.dp)
                        AdminCardSkeleton(height = 84.dp)
                        AdminCardSkeleton(height = 200.dp)
                    }
                    stats == null -> {
                        Spacer(Modifier.height(8.dp))
                        // Retry calls refresh directly, without the haptic tap used by
                        // pull-to-refresh; state.error may be null and is passed through as is.
                        AdminErrorCard(
                            title = "Could not load the overview",
                            message = state.error,
                            onRetry = remember(model) { { model.refresh() } },
                        )
                    }
                    else -> {
                        Spacer(Modifier.height(10.dp))
                        AdminPendingCard(stats)
                        // The indexes given to adminEnter run in screen order, 0 for the hero, 1
                        // to 4 for the stat tiles, 4 for the pending card and 5 here.
                        AqCard(modifier = Modifier.adminEnter(5),
                            horizontalPadding = 16.dp,
                            verticalPadding = 12.dp,) { overviewCardContent(stats) }
                    }
                }

                AqSectionHeader("Quick actions")
                // The action list is rebuilt on every recomposition; each tile's click goes
                // straight to the matching AdminNav lambda.
                AdminQuickActionsCard(
                    listOf(
                        AdminQuickAction(AqIcons3.plus, "Add business", AqTone.Accent, nav.createBusiness),
                        AdminQuickAction(AqIcons3.download, "App releases", AqTone.Info, nav.openReleases),
                        AdminQuickAction(AqIcons3.megaphone, "Announce", AqTone.Secondary, nav.openAnnouncements),
                        AdminQuickAction(AqIcons3.sliders, "Defaults", AqTone.Neutral, nav.openDefaults),
                    ),
                )

                AqSectionHeader(
                    title = "Newest businesses",
                    action = "See all",
                    onAction = remember(onOpenBusinesses) { { onOpenBusinesses("all") } },
                )
                // The newest list has its own loading, empty and error handling, independent of
                // the overview. It shows a skeleton only when empty and loading; rows that are
                // already loaded stay visible during a reload.
                if (state.latest.isEmpty()) {
                    if (state.loading) {
                        AdminCardSkeleton(height = 160.dp)
                    } else {
                        AqCard(horizontalPadding = 16.dp) {
                            latestEmptyContent(nav, state)
                        }
                    }
                } else {
                    AqCard(horizontalPadding = 16.dp, verticalPadding = 4.dp) {
                        latestListContent(nav, state)
                    }
                }
            }
        }

        // The button calls the same nav.createBusiness as the quick action and the empty-state
        // button, so all three add a business the same way.
        AqFab(
            AqIcons3.plus,
            "Add business",
            nav.createBusiness,
            Modifier
                .align(Alignment.BottomEnd)
                .padding(16.dp),
            "Add business",
        )
    }
}

/**
 * HOUR_OF_DAY is 0 to 23 in the device's default time zone. For example, 16:59 gives hour 16,
 * which is "Good afternoon", and 17:00 falls to "Good evening".
 */
private fun adminGreeting(): String = when (Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
    in 0..11 -> "Good morning"
    in 12..16 -> "Good afternoon"
    else -> "Good evening"
}

/**
 * Formats the date as the full weekday name, the day of the month without padding and the full
 * month name, in the default locale. Any exception yields an empty string, which the hero drops
 * because it skips blank dates.
 */
private fun adminTodayLabel(): String = try {
    LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.getDefault()))
} catch (_: Exception) {
    ""
}

/** The hero card with the greeting and the headline platform stats. */
@Composable
private fun AdminOverviewHero(
    greeting: String,
    today: String,
    stats: PlatformOverview?,
    onOpenBusinesses: (String) -> Unit,
) {
    AqHeroCard(Modifier.padding(horizontal = 16.dp).adminEnter(0), true) {
        Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Text(
                    "Pelnotix platform",
                    style = AqType.overline,
                    color = Aq.onHeroMuted,
                    maxLines = 1,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    greeting,
                    style = AqType.greeting,
                    color = Aq.onHero,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // Each piece is added only when available: the date if it is non-blank and the
                // active count once stats exist. With neither, the spacer and line are skipped
                // entirely; with both, they are joined by a middle dot.
                val subtitle = buildList {
                    if (today.isNotBlank()) add(today)
                    if (stats != null) add(adminPlural(stats.businessesActive, "active business", "active businesses"))
                }
                if (subtitle.isNotEmpty()) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        subtitle.joinToString(" \u00b7 "),
                        style = AqType.callout,
                        color = Aq.onHeroMuted,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            // The icon is decorative, so a null contentDescription keeps screen readers from
            // announcing it.
            Box(
                Modifier
                    .size(48.dp)
                    .clip(AqShapes.tile)
                    .background(Aq.heroTile)
                    .border(1.dp, Aq.heroTileBorder, AqShapes.tile),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    AdminGlyphs.building,
                    contentDescription = null,
                    tint = Aq.onHero,
                    modifier = Modifier.size(24.dp),
                )
            }
        }

        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Every stat tile shows an en dash until stats load. Subtitle and subtitleOk appear
            // only when inactive businesses exist: 3 inactive gives "3 off" with subtitleOk false,
            // and 0 leaves both null.
            AqStatTile(
                label = "Businesses",
                value = stats?.businessesTotal?.let { adminCount(it) } ?: "\u2013",
                modifier = Modifier.weight(1f).adminEnter(1),
                subtitle = stats?.let { it.businessesInactive.takeIf { n -> n != 0 }?.let { n -> "${adminCount(n)} off" } },
                subtitleOk = stats?.businessesInactive?.takeIf { it != 0 }?.let { false },
                caption = stats?.let { "${adminCount(it.businessesActive)} active" },
                onClick = remember(onOpenBusinesses) { { onOpenBusinesses("all") } },
            )
            // There is no onClick, so this tile is not tappable. A pending count of 0 or less
            // reads "all approved".
            AqStatTile(
                label = "Staff",
                value = stats?.staffTotal?.let { adminCount(it) } ?: "\u2013",
                modifier = Modifier.weight(1f).adminEnter(2),
                caption = stats?.let {
                    if (it.staffPending > 0) "${adminCount(it.staffPending)} waiting approval" else "all approved"
                },
            )
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            AqStatTile(
                label = "Customers",
                value = stats?.customers?.let { adminCount(it) } ?: "\u2013",
                modifier = Modifier.weight(1f).adminEnter(3),
                caption = stats?.let { "all businesses" },
            )
            AqStatTile(
                label = "Messages today",
                value = stats?.messagesToday?.let { adminCount(it) } ?: "\u2013",
                modifier = Modifier.weight(1f).adminEnter(4),
                caption = stats?.let { "chats and groups" },
            )
        }
    }
}

/** Pending join and subscription requests across all businesses. */
@Composable
private fun AdminPendingCard(stats: PlatformOverview) {
    // The total drives three things: the tile tone and number colour switch at total > 0, while
    // the subtitle wording switches at total == 0.
    val total = stats.pendingStaffJoin + stats.pendingSubscription
    AqCard(modifier = Modifier.adminEnter(4), horizontalPadding = 16.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AqIconTile(
                icon = AqIcons3.inbox,
                tone = if (total > 0) AqTone.Warning else AqTone.Success,
                size = 40.dp,
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("Pending requests", style = AqType.headline, color = Aq.text)
                Text(
                    if (total == 0) "Nothing waiting across all businesses."
                    else "Across all businesses. Owners handle these themselves.",
                    style = AqType.rowSubtitle,
                    color = Aq.muted,
                )
            }
            Text(
                adminCount(total),
                style = AqType.statBig,
                color = if (total > 0) Aq.warningText else Aq.text,
            )
        }
        Spacer(Modifier.height(10.dp))
        AdminDivider()
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            AdminMiniStat("Requests to join", adminCount(stats.pendingStaffJoin), Modifier.weight(1f))
            AdminStatDivider()
            AdminMiniStat("Subscription requests", adminCount(stats.pendingSubscription), Modifier.weight(1f))
        }
    }
}

/** Quick-action shortcuts, four to a row. */
@Composable
private fun AdminQuickActionsCard(actions: List<AdminQuickAction>) {
    AqCard(horizontalPadding = 16.dp, verticalPadding = 8.dp) {
        // chunked(4) splits the actions into rows of up to four. Four actions fill one row; six
        // would give rows of four and two, the second padded with two spacers.
        actions.chunked(4).forEach { rowActions ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                rowActions.forEach { action ->
                    AdminQuickActionTile(action, Modifier.weight(1f))
                }
                // Pad short rows so every tile keeps the same width.
                repeat(4 - rowActions.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
private fun AdminQuickActionTile(action: AdminQuickAction, modifier: Modifier = Modifier) {
    val view = LocalView.current
    // The haptic tap fires before the action's own handler.
    val onClick = remember(action, view) { { AqHaptics.tap(view); action.onClick() } }
    // Clipping before clickable bounds the ripple to the tile shape. The label and Role.Button
    // give accessibility services a named button. Padding applied after clickable lies inside the
    // touch area.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = modifier
            .clip(AqShapes.tile)
            .clickable(onClick = onClick, onClickLabel = action.label, role = Role.Button)
            .padding(horizontal = 2.dp, vertical = 10.dp),
    ) {
        AqIconTile(icon = action.icon, tone = action.tone, size = 48.dp)
        Spacer(Modifier.height(6.dp))
        Text(
            action.label,
            style = AqType.caption,
            color = Aq.text,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** The platform's people and switched-off businesses, below the pending card. */
@Composable
private fun ColumnScope.overviewCardContent(stats: PlatformOverview) {
    // Three equal-weight mini stats separated by dividers. Only "Turned off" changes colour, to
    // warning text when any business is inactive.
    Row(verticalAlignment = Alignment.CenterVertically) {
        AdminMiniStat("Owners", adminCount(stats.owners), Modifier.weight(1f))
        AdminStatDivider()
        AdminMiniStat("Platform admins", adminCount(stats.admins), Modifier.weight(1f))
        AdminStatDivider()
        AdminMiniStat(
            "Turned off",
            adminCount(stats.businessesInactive),
            Modifier.weight(1f),
            if (stats.businessesInactive > 0) Aq.warningText else Aq.text,
        )
    }
}

/** No newest businesses to list: none exist yet, or they could not be loaded. */
@Composable
private fun ColumnScope.latestEmptyContent(nav: AdminNav, state: AdminOverviewState) {
    // latestError picks both lines of text. The add button appears only when there is no error,
    // since the error case instead tells the user to pull down.
    Text(
        if (state.latestError) "Could not load the newest businesses" else "No businesses yet",
        style = AqType.headline,
        color = Aq.text,
    )
    Spacer(Modifier.height(2.dp))
    Text(
        if (state.latestError) "Pull down to try again."
        else "Add the first business and its owner account.",
        style = AqType.rowSubtitle,
        color = Aq.muted,
    )
    if (!state.latestError) {
        Spacer(Modifier.height(12.dp))
        AqSecondaryButton(text = "Add business", onClick = nav.createBusiness, icon = AqIcons3.plus, fullWidth = true)
    }
}

/** The newest businesses, each opening its business page. */
@Composable
private fun ColumnScope.latestListContent(nav: AdminNav, state: AdminOverviewState) {
    // A divider goes before every row except the first, inset 72 dp. Each row captures its own
    // business id for openBusiness.
    state.latest.forEachIndexed { i, b ->
        if (i > 0) AdminDivider(leadingInset = 72.dp)
        AdminBusinessRow(b, onClick = { nav.openBusiness(b.id) }, compact = true)
    }
}
