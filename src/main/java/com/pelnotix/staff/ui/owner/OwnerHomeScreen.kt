/*
 * Builds the business owner's home screen in Jetpack Compose from three flows of the view model:
 * the screen state, the signed-in user and the account. OwnerHomeScreen collects them, asks the
 * view model to reload if stale once on entry, and lays out one scrolling column inside a
 * pull-to-refresh box: platform banner, greeting hero, optional privacy card, requests card, the
 * rating and attention cards, groups, quick actions, top staff, app adoption and announcements.
 * Every card below is a private composable fed only plain values and callbacks, so taps go back
 * out through the navigation lambdas or the view model. Two pieces of UI state stay local to the
 * screen: the dismissed platform announcement id and the id of the one expanded announcement card.
 */
package com.pelnotix.staff.ui.owner

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqHaptics
import com.pelnotix.staff.ui.theme.AqSectionHeader
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.aqHeroBackground
import androidx.compose.runtime.MutableState
import com.pelnotix.staff.data.OwnerStats
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.ui.text.style.TextOverflow
import com.pelnotix.staff.ui.theme.AqAvatar
import com.pelnotix.staff.ui.theme.AqHeroCard
import com.pelnotix.staff.ui.theme.AqStatTile
import com.pelnotix.staff.ui.theme.AqType
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.text.style.TextAlign
import com.pelnotix.staff.ui.common.RatingStars
import com.pelnotix.staff.ui.common.ratingText
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.pelnotix.staff.data.DayCount
import com.pelnotix.staff.ui.theme.AqIconTile
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.semantics.Role
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import com.pelnotix.staff.data.OwnerGroupRow
import com.pelnotix.staff.ui.theme.AqTag
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.draw.clip
import com.pelnotix.staff.ui.theme.AqGroupAvatar
import com.pelnotix.staff.ui.theme.AqShapes
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.pelnotix.staff.data.TopStaff
import com.pelnotix.staff.ui.common.NameWithBadge
import com.pelnotix.staff.ui.common.RatingLine
import com.pelnotix.staff.data.Announcement
import com.pelnotix.staff.util.Fmt
import com.pelnotix.staff.data.PlatformAnnouncement
import com.pelnotix.staff.ui.theme.AqGhostButton
import com.pelnotix.staff.ui.theme.AqIconButton
import com.pelnotix.staff.data.SubscriptionCounts
import com.pelnotix.staff.ui.theme.AqUnreadBadge
import androidx.compose.runtime.State
import com.pelnotix.staff.data.AccountInfo
import com.pelnotix.staff.data.User

/**
 * Owner dashboard entry point; the navigation lambdas are invoked only from taps, and the last
 * three default to no-ops so callers that lack those destinations can omit them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OwnerHomeScreen(
    onOpenChat: (Long) -> Unit,
    onOpenReports: () -> Unit,
    onOpenReviews: () -> Unit,
    onOpenTeams: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenReleases: () -> Unit,
    onBroadcast: () -> Unit,
    onInvite: () -> Unit,
    onOpenCustomers: () -> Unit,
    onOpenStaff: () -> Unit,
    vm: OwnerHomeViewModel = viewModel(),
    onOpenGroups: () -> Unit = {},
    onOpenRequests: (String) -> Unit = {},
    onOpenSubscription: () -> Unit = {},
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
    // screen stops listening in the background and picks up the latest value on return.
    val state by vm.state.collectAsStateWithLifecycle()
    val me by vm.user.collectAsStateWithLifecycle()
    val account by vm.account.collectAsStateWithLifecycle()
    // The host view is needed by AqHaptics.tap for every tap feedback on this screen.
    val view = LocalView.current
    // The context is passed to ownerOpenUrl when the platform banner's link button is tapped.
    val ctx = LocalContext.current
    // Seeded once from the view model; afterwards the local copy is what the banner check below
    // reads, so writing it hides the banner in this composition at once.
    var dismissedId by remember { mutableStateOf(vm.dismissedAnnouncementId()) }

    // Keyed on Unit, so it runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.reloadIfStale() }

    // Remembered without keys, so the greeting and date reflect the moment the screen entered
    // composition and are not recomputed while it stays shown.
    val greeting = remember { ownerGreeting() }
    val today = remember { ownerTodayLabel() }
    // Recomputed only when the business name in the account changes; any other account update
    // reuses the remembered value.
    val business = remember(account?.business?.name) { vm.businessName() }

    // Announcement expand/collapse state.
    var expandedId by remember { mutableStateOf(0L) }

    // With hero headers on, the page gets the flat sand background; otherwise the themed hero
    // background modifier is applied. Status bar insets are applied after the background so the
    // colour still runs under the status bar.
    Column(
        Modifier
            .fillMaxSize()
            .then(if (Aq.heroHeaders) Modifier.background(Aq.sand) else Modifier.aqHeroBackground())
            .windowInsetsPadding(WindowInsets.statusBars),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The refresh indicator follows state.refreshing from the view model rather than local
        // state, so it stops only when the view model clears that flag.
        PullToRefreshBox(
            isRefreshing = state.refreshing,
            onRefresh = { AqHaptics.tap(view); vm.refresh() },
            modifier = Modifier.fillMaxSize(),
        ) {
            // The scrolling column gives the pull-to-refresh box the nested scroll events its pull
            // gesture listens for; the bottom padding keeps the last card clear of the screen
            // edge.
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(top = 10.dp, bottom = 28.dp)
            ) {
                // Null until the first overview arrives or after a failed load; the when block
                // below picks skeleton, error or real cards from this and state.loading.
                val stats = state.stats

                // ─── Announcement ──────────────────────────────────────
                account?.announcement?.let { a ->
                    if (a.isActive && a.body.isNotBlank() && a.id != dismissedId) {
                        // Shown only for an active announcement with a non-blank body whose id
                        // differs from the dismissed one; dismissing both tells the view model and
                        // updates dismissedId so the banner disappears without waiting for new
                        // state.
                        OwnerPlatformBanner(
                            a,
                            onOpen = { url -> ownerOpenUrl(ctx, url) },
                            onDismiss = {
                                AqHaptics.tap(view)
                                vm.dismissAnnouncement(a.id); dismissedId = a.id
                            },
                        )
                        // The spacer sits inside the same condition so no gap is left when the
                        // banner is hidden.
                        Spacer(Modifier.height(10.dp))
                    }
                }

                // ─── Hero ──────────────────────────────────────────────
                val chatPrivate = ownerChatPrivate(account)
                // Takes the first non-empty word of the trimmed name: "  Ana Maria " gives "Ana";
                // a null or blank name gives an empty string.
                val firstName =
                    me?.name.orEmpty().trim().split(' ').firstOrNull { it.isNotEmpty() }.orEmpty()
                // With no first name the greeting stands alone, so no dangling comma appears.
                val helloLine = if (firstName.isNotEmpty()) "$greeting, $firstName" else greeting
                // Passed the possibly null stats; the subtitle then holds just the date until the
                // overview loads.
                val heroStats = ownerHeroSubtitle(today, stats)
                // Rendered in every state, including loading and error, because it shows dashes
                // where stats are missing.
                OwnerOverviewHero(
                    business = business.orEmpty(),
                    greeting = helloLine,
                    subtitle = heroStats,
                    avatarUrl = me?.avatarUrl.orEmpty(),
                    avatarName = me?.name ?: "Me",
                    avatarSeed = me?.id ?: 0L,
                    stats = stats,
                    onOpenStaff = onOpenStaff,
                    privateChats = chatPrivate,
                )

                // ─── Chat private ──────────────────────────────────────
                if (chatPrivate) {
                    // The privacy card appears only when ownerChatPrivate reports the business's
                    // chats as private; the hero also adds its chip for the same flag.
                    Spacer(Modifier.height(10.dp))
                    ChatPrivateCard(
                        Modifier.ownerEnter(1)
                    )
                }

                // ─── Requests in flight ────────────────────────────────
                val requests = account?.requests
                // Shown when the account carries request counts or subscriptions are enabled; a
                // missing requests object then counts as zero join and payment requests.
                if (requests != null || state.subEnabled) {
                    Spacer(Modifier.height(10.dp))
                    // Wraps the navigation callback so every section tap from the card gives
                    // haptic feedback first.
                    val onTab: (String) -> Unit = { tab ->
                        AqHaptics.tap(view)
                        onOpenRequests(tab)
                    }
                    OwnerRequestsCard(
                        joinCount = requests?.staffJoin ?: 0,
                        subCount = requests?.subscription ?: 0,
                        subEnabled = state.subEnabled,
                        counts = state.subCounts,
                        onOpenRequests = onTab,
                        onOpenSubscription = { AqHaptics.tap(view); onOpenSubscription() },
                    )
                }

                when {
                    // First load with nothing cached: three placeholder cards of fixed heights
                    // stand in for the rating, attention and similar cards.
                    stats == null && state.loading -> {
                        Spacer(Modifier.height(8.dp))
                        OwnerCardSkeleton(150.dp)
                        OwnerCardSkeleton(196.dp)
                        OwnerCardSkeleton(84.dp)
                    }
                    // Not loading yet still no stats means the load failed; the error card's retry
                    // calls the same refresh as pull-to-refresh.
                    stats == null -> {
                        Spacer(Modifier.height(8.dp))
                        OwnerErrorCard(title = "Could not load your overview", message = state.error) { vm.refresh() }
                    }
                    else -> {
                        // Stats present: existing data stays visible even while a refresh is
                        // running, since this branch does not look at state.loading.
                        Spacer(Modifier.height(10.dp))

                        // Tapping the rating card opens the reviews destination.
                        OwnerRatingCard(stats, onOpenReviews)
                        // The attention list is rebuilt on each recomposition from the current
                        // stats and the reported group count, in the fixed order
                        // ownerAttentionLines produces.
                        OwnerAttentionCard(
                            lines = ownerAttentionLines(
                                stats = stats,
                                groupsReported = state.groupsReported,
                                onOpenReports = onOpenReports,
                                onOpenChat = onOpenChat,
                                onInvite = onInvite,
                                onOpenGroups = onOpenGroups,
                                chatPrivate = chatPrivate,
                            ),
                        )
                    }
                }

                // ─── Groups ────────────────────────────────────────────
                AqSectionHeader("Groups")
                // The groups card is drawn whether or not stats loaded, since its counts come
                // straight from the screen state.
                OwnerGroupsCard(
                    active = state.groupsActive,
                    deleted = state.groupsDeleted,
                    reported = state.groupsReported,
                    preview = state.groupsPreview,
                    enabled = state.groupsEnabled,
                    onClick = { AqHaptics.tap(view); onOpenGroups() },
                )

                // ─── Quick actions ─────────────────────────────────────
                AqSectionHeader("Quick actions")
                // Eight actions, so OwnerQuickActionsCard lays them out as two full rows of four;
                // the list order is the on-screen order, left to right then top to bottom.
                OwnerQuickActionsCard(
                    actions = listOf(
                        OwnerQuickAction(AqIcons3.megaphone, "Broadcast", AqTone.Accent, onBroadcast),
                        OwnerQuickAction(AqIcons3.userPlus, "Invite staff", AqTone.Secondary, onInvite),
                        OwnerQuickAction(AqIcons3.user, "Customers", AqTone.Info, onOpenCustomers),
                        OwnerQuickAction(AqIcons3.chats, "Groups", AqTone.Accent, onOpenGroups),
                        OwnerQuickAction(AqIcons3.users, "Teams", AqTone.Success, onOpenTeams),
                        OwnerQuickAction(AqIcons3.star, "Reviews", AqTone.Warning, onOpenReviews),
                        OwnerQuickAction(AqIcons3.settings, "Settings", AqTone.Neutral, onOpenSettings),
                        OwnerQuickAction(AqIcons3.calendar, "Subscription", AqTone.Info, onOpenSubscription),
                    ),
                )

                // ─── Top staff ─────────────────────────────────────────
                if (stats != null) {
                    // "See all" and each ranked row both open the same staff destination.
                    AqSectionHeader("Top staff", action = "See all", onAction = onOpenStaff)
                    // An empty top staff list gets its own explanatory card rather than an empty
                    // card.
                    if (stats.topStaff.isEmpty()) {
                        AqCard(verticalPadding = 16.dp) { TopStaffEmptyContent() }
                    } else {
                        // The tighter vertical padding leaves room for the rows' own 8dp vertical
                        // padding.
                        AqCard(verticalPadding = 6.dp) { TopStaffCardContent(stats, onOpenStaff) }
                    }

                    // The adoption card is inside the stats check because it reads stats.app.
                    AqSectionHeader("Staff app")
                    OwnerAdoptionCard(stats)
                }

                // ─── Announcements ─────────────────────────────────────
                AqSectionHeader("Announcements")
                // Announcements come from the screen state, not from stats, so this section shows
                // even when the overview failed.
                if (state.announcements.isEmpty()) {
                    AqCard(verticalPadding = 16.dp) { AnnouncementsEmptyContent(state) }
                } else {
                    // One card per announcement in list order; only the card whose id equals
                    // expandedId is expanded.
                    for (ann in state.announcements) {
                        // expandedId of 0L stands for no card expanded, since it is the initial
                        // value and what a second tap sets.
                        val isExpanded = expandedId == ann.id
                        // Tapping the open card collapses it; tapping another card moves the
                        // expansion to that card, so at most one is open.
                        OwnerAnnouncementCard(
                            announcement = ann,
                            expanded = isExpanded,
                            onClick = { expandedId = if (expandedId == ann.id) 0L else ann.id },
                        )
                    }
                }
            }
        }
    }
}

// Small helpers for reading and writing long state values and for building the owner greeting,
// date, hero subtitle, weekday label and wait-time text.
private fun readLongState(state: MutableState<Long>): Long = state.value

private fun writeLongState(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun readLongStateAlt(state: MutableState<Long>): Long = state.value

private fun writeLongStateAlt(state: MutableState<Long>, value: Long) {
    state.value = value
}

/**
 * Reads the hour from the device's default calendar and time zone: hours 0–11 give morning, 12–16
 * afternoon, 17–23 evening.
 */
private fun ownerGreeting(): String {
    val hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
    return when {
        hour < 12 -> "Good morning"
        hour < 17 -> "Good afternoon"
        else -> "Good evening"
    }
}

/**
 * Formats today as full weekday, day number and full month name in the default locale; any
 * formatting exception yields an empty string, which ownerHeroSubtitle then leaves out.
 */
private fun ownerTodayLabel(): String = try {
    java.time.LocalDate.now().format(
        java.time.format.DateTimeFormatter.ofPattern("EEEE d MMMM", java.util.Locale.getDefault())
    )
} catch (e: Exception) { "" }

/**
 * Joins the non-blank date and, when stats show at least one staff account, a "N of M staff
 * online" part with " · ". With stats of 4 online out of 9 the staff part reads "4 of 9 staff
 * online"; with no stats or zero staff only the date remains, and an empty date with no stats
 * gives "".
 */
private fun ownerHeroSubtitle(today: String, stats: OwnerStats?): String {
    val parts = mutableListOf<String>()
    if (today.isNotBlank()) parts.add(today)
    if (stats != null && stats.staffTotal > 0) {
        parts.add("${stats.staffOnline} of ${stats.staffTotal} staff online")
    }
    return parts.joinToString(" · ")
}

/**
 * Expects an ISO local date and returns the short weekday name in the default locale; a value that
 * fails to parse falls back to its own last five characters so the slot is never empty.
 */
private fun ownerWeekdayLabel(date: String): String = try {
    java.time.LocalDate.parse(date).dayOfWeek
        .getDisplayName(java.time.format.TextStyle.SHORT, java.util.Locale.getDefault())
} catch (e: Exception) { date.takeLast(5) }

// Hero card that greets the owner and shows the day's chat and staff figures.

@Composable
private fun OwnerOverviewHero(
    business: String,
    greeting: String,
    subtitle: String,
    avatarUrl: String,
    avatarName: String,
    avatarSeed: Long,
    stats: OwnerStats?,
    onOpenStaff: () -> Unit,
    privateChats: Boolean = false
) {
    // The second argument to AqHeroCard is passed as true; the card holds the greeting row and
    // then two rows of stat tiles.
    AqHeroCard(Modifier.padding(horizontal = 16.dp).ownerEnter(0), true) {
        Row(verticalAlignment = Alignment.Top) {
            // The text column takes the remaining width so the 44dp avatar stays at the end of the
            // row at a fixed size.
            Column(Modifier.weight(1f)) {
                // The business overline and its spacer are skipped together when the name is
                // blank, so the greeting moves up.
                if (business.isNotBlank()) {
                    Text(
                        business,
                        style = AqType.overline,
                        color = Aq.onHeroMuted,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(Modifier.height(4.dp))
                }
                // Up to two lines, as a long first name can make the greeting wrap.
                Text(greeting, style = AqType.greeting, color = Aq.onHero, maxLines = 2, overflow = TextOverflow.Ellipsis)
                if (privateChats) {
                    Spacer(Modifier.height(6.dp))
                    ChatPrivateChip(onHero = true)
                }
                // The subtitle may be empty when the date could not be formatted and no stats are
                // loaded; then neither it nor its spacer is drawn.
                if (subtitle.isNotBlank()) {
                    Spacer(Modifier.height(2.dp))
                    Text(subtitle, style = AqType.callout, color = Aq.onHeroMuted, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
            Spacer(Modifier.width(12.dp))
            AqAvatar(url = avatarUrl, name = avatarName, seed = avatarSeed, size = 44.dp, onHero = true, modifier = Modifier.padding(4.dp))
        }
        Spacer(Modifier.height(16.dp))
        // Every tile value falls back to an en dash while stats are null, so the layout keeps its
        // shape during loading.
        val openChats = stats?.openChats?.toString() ?: "\u2013"
        val unread = stats?.unread ?: 0
        val waitingCount = stats?.attention?.size ?: 0
        // Counts come from stats.attention and are capped for display: 3 waiting shows "3", 7
        // shows "5+"; the subtitle still uses the uncapped count.
        val waiting = if (stats == null) "\u2013" else if (waitingCount >= 5) "5+" else waitingCount.toString()
        // The code treats the last week entry as today and the one before it as yesterday.
        val chats7d = stats?.week ?: emptyList()
        val chatsToday = chats7d.lastOrNull()?.count
        // Yesterday exists only when the week has at least two entries; otherwise no percentage
        // change is computed.
        val chatsYesterday = if (chats7d.size >= 2) chats7d[chats7d.size - 2].count else null
        // Sum of every entry's count, whatever the list length, shown as the "this week" caption.
        val chatsWeek = chats7d.sumOf { it.count }
        val today = if (chatsToday == null) "\u2013" else chatsToday.toString()
        // Change of today's new chats against yesterday, in whole percent.
        val delta = if (chatsToday != null && chatsYesterday != null && chatsYesterday > 0) {
            // Integer math truncates toward zero: today 12 against yesterday 8 gives 400/8 = 50,
            // "↑ 50%" marked good; today 5 against 8 gives -300/8 = -37, "↓ 37%" marked not good;
            // equal days give null and no subtitle. Yesterday 0 skips this to avoid dividing by
            // zero.
            val pct = ((chatsToday - chatsYesterday) * 100) / chatsYesterday
            if (pct > 0) "\u2191 $pct%" to true else if (pct < 0) "\u2193 ${-pct}%" to false else null
        } else null
        val online = stats?.staffOnline?.toString() ?: "\u2013"
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // The unread subtitle appears only for a positive unread count; subtitleOk is null
            // here, so no good or bad tone is passed.
            AqStatTile("Open chats", openChats, subtitle = if (unread > 0) "$unread unread" else null, subtitleOk = null, modifier = Modifier.weight(1f).ownerEnter(1))
            // Chats needing attention, capped at "5+".
            AqStatTile("Waiting over 10 min", waiting, subtitle = if (stats == null) null else if (waitingCount > 0) "needs reply" else "all answered", subtitleOk = waitingCount == 0, modifier = Modifier.weight(1f).ownerEnter(2))
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Without a delta the subtitle is null and subtitleOk falls back to true.
            AqStatTile(
                "New chats today", today,
                subtitle = delta?.first, subtitleOk = delta?.second ?: true,
                caption = if (stats == null) null else "$chatsWeek this week",
                modifier = Modifier.weight(1f).ownerEnter(3)
            )
            // The only tappable tile; it opens the staff destination, and its caption reads the
            // total from the same stats as the online count.
            AqStatTile(
                "Staff online", online,
                caption = if (stats == null) null else "of ${stats.staffTotal} staff",
                onClick = onOpenStaff, modifier = Modifier.weight(1f).ownerEnter(4)
            )
        }
    }
}

// Rating card: the average rating with its stars and review count, and a row of weekly
// chat counts with a sparkline.
@Composable
private fun OwnerRatingCard(stats: OwnerStats, onClick: () -> Unit) {
    // Headline average alongside a week-at-a-glance sparkline.
    val weekTotal = stats.week.sumOf { it.count }
    // The whole card is one tap target handed in by the caller.
    AqCard(onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // With zero ratings the average is not shown as a number: the headline is a dash
                // and the stars receive null.
                Text(
                    if (stats.ratingCount > 0) ratingText(stats.ratingAvg) else "–",
                    color = Aq.text,
                    style = AqType.statBig,
                )
                Spacer(Modifier.height(4.dp))
                RatingStars(rating = if (stats.ratingCount > 0) stats.ratingAvg else null, size = 18.dp)
                Spacer(Modifier.height(6.dp))
                // Picks the wording from the count: 0 reads "No ratings yet", 1 the singular,
                // anything else the count with "reviews".
                Text(
                    when (stats.ratingCount) {
                        0 -> "No ratings yet"
                        1 -> "1 review from customers"
                        else -> "${stats.ratingCount} reviews from customers"
                    },
                    color = Aq.muted,
                    style = AqType.callout,
                )
            }
            Spacer(Modifier.width(12.dp))
            // Fixed 132×60dp; with fewer than two week entries the sparkline draws only an empty
            // box of that size.
            OwnerSparkline(stats.week, Modifier.width(132.dp).height(60.dp))
        }
        // Divider between the rating block and the weekly summary, with unequal spacing above and
        // below.
        Spacer(Modifier.height(14.dp)); OwnerDivider(); Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("New chats this week", color = Aq.text, style = AqType.calloutStrong)
            Text(" · $weekTotal", color = Aq.muted, style = AqType.callout)
            Spacer(Modifier.weight(1f))
            // The spacer before this pushes the messages-today text to the end of the row; it
            // stays on one line.
            Text(
                "${ownerPlural(stats.todayMessages, "message")} today",
                color = Aq.accentText, style = AqType.callout, maxLines = 1,
            )
        }
        // Day row: one weekday label per slot, the last one highlighted.
        if (stats.week.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Each label gets an equal weight, so N week entries split the row width into N
                // equal slots.
                stats.week.forEachIndexed { i, d ->
                    val last = i == stats.week.size - 1
                    // The last slot is tinted with the accent colour to match the dot the
                    // sparkline puts on its final point.
                    Text(
                        ownerWeekdayLabel(d.date),
                        modifier = Modifier.weight(1f),
                        color = if (last) Aq.accentText else Aq.textMuted,
                        textAlign = TextAlign.Center,
                        style = AqType.caption,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

// ---------- Reusable building blocks ----------

/**
 * Sparkline of daily counts with a soft fill under the line and a dot on the latest point. Values are
 * scaled to the largest count (at least 1). With fewer than two points only an empty box is shown.
 */
@Composable
private fun OwnerSparkline(list: List<DayCount>, modifier: Modifier = Modifier) {
    // Two points are the minimum for a line; returning after drawing the box keeps the same space
    // in the layout.
    if (list.size < 2) { Box(modifier); return }

    val accent = Aq.accent
    val track = Aq.surface2
    // Starts at 1 so an all-zero week still divides safely and draws a flat line along the bottom
    // of the drawing area.
    var max = 1
    var total = 0
    for (point in list) {
        if (point.count > max) {
            max = point.count
        }
        total += point.count
    }
    // Accessibility text from the summed counts, with singular wording only for a total of exactly
    // 1.
    val desc = if (total == 1) "1 new chat in the last 7 days" else "$total new chats in the last 7 days"

    // Attaching the description to the canvas gives screen readers a summary instead of an
    // unlabelled drawing.
    Canvas(modifier.semantics { contentDescription = desc }) {
        // The 5dp inset on every side keeps the round stroke caps and the end dot from being
        // clipped at the canvas edge.
        val padX = 5.dp.toPx()
        val w = size.width - padX * 2f
        val h = size.height - padX * 2f
        // A canvas smaller than twice the inset leaves nothing to draw, so drawing stops early.
        if (w <= 0f || h <= 0f) {
            return@Canvas
        }
        val lastIndex = list.size - 1

        // lastIndex is at least 1 here, so the x spacing never divides by zero.
        val xs = FloatArray(list.size)
        val ys = FloatArray(list.size)
        for (i in list.indices) {
            // Points are spread evenly across the width: with three points and a width of 100, x
            // offsets are 0, 50 and 100 from the inset.
            xs[i] = padX + w * i.toFloat() / lastIndex
            // y grows downward, so larger counts are placed higher: for counts 2, 0, 4 (max 4) and
            // a height of 50 the offsets from the top inset are 25, 50 and 0.
            ys[i] = padX + h - list[i].count.toFloat() / max * h
        }

        // The stroked line through every point in order.
        val line = Path().apply {
            moveTo(xs[0], ys[0])
            for (i in 1..lastIndex) {
                lineTo(xs[i], ys[i])
            }
        }
        // Soft fill under the line, fading out toward the baseline.
        val fill = Path().apply {
            // The fill starts at the bottom edge of the canvas, not the inset baseline, so the
            // shaded area reaches the very bottom.
            moveTo(xs[0], size.height)
            for (i in 0..lastIndex) {
                lineTo(xs[i], ys[i])
            }
            // Drops from the last point back to the bottom edge; close() joins it to the start to
            // seal the area under the line.
            lineTo(xs[lastIndex], size.height)
            close()
        }

        // The fill is drawn first so the line sits on top of it; its vertical gradient fades from
        // 32% accent alpha at the top of the canvas to transparent at the bottom.
        drawPath(
            path = fill,
            brush = Brush.verticalGradient(
                colors = listOf(
                    accent.copy(alpha = 0.32f),
                    accent.copy(alpha = 0f),
                ),
            ),
        )
        // Round caps and joins soften the corners at each data point.
        drawPath(
            path = line,
            color = accent,
            style = Stroke(width = 2.2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
        )

        // Only the latest point gets a dot.
        val last = Offset(xs[lastIndex], ys[lastIndex])
        // A larger circle in the surface colour under the accent dot forms a 2dp ring that
        // separates the dot from the line and fill.
        drawCircle(track, radius = 5.5.dp.toPx(), center = last)
        drawCircle(accent, radius = 3.5.dp.toPx(), center = last)
    }
}

/**
 * The list of things that need the owner's eye: open user reports, groups with open reports, chats
 * waiting on staff, and staff who have not installed the app.
 */
private fun ownerAttentionLines(
    stats: OwnerStats,
    groupsReported: Int,
    onOpenReports: () -> Unit,
    onOpenChat: (Long) -> Unit,
    onInvite: () -> Unit,
    onOpenGroups: () -> Unit,
    chatPrivate: Boolean = false,
): List<OwnerAttention> {
    // Lines are added in a fixed priority: open reports, reported groups, one line per waiting
    // chat in stats order, then the missing-app reminder.
    val out = ArrayList<OwnerAttention>()

    val reports = stats.reportsOpen
    if (reports > 0) {
        // With private chats the report line is worded differently; both texts send the owner to
        // the reports screen.
        val body = if (chatPrivate) {
            "Someone reported a chat or a group. Tap to review the report."
        } else {
            "Someone reported a chat or a group. Tap to review."
        }
        // The reports line uses the danger tone and opens the reports destination.
        out.add(
            OwnerAttention(
                key = "reports",
                icon = AqIcons3.Flag,
                tone = AqTone.Danger,
                title = if (reports == 1) "1 open report" else "$reports open reports",
                detail = body,
                trailing = "Review",
                onClick = onOpenReports,
            ),
        )
    }

    if (groupsReported > 0) {
        // With private chats the line does not offer reading the group.
        val body = if (chatPrivate) {
            "Open the group to remove people or delete it."
        } else {
            "Open the group to read it, remove people or delete it."
        }
        // Singular and plural titles are chosen from the same count, 1 against anything larger.
        out.add(
            OwnerAttention(
                key = "groups",
                icon = AqIcons3.Users,
                tone = AqTone.Danger,
                title = if (groupsReported == 1) "1 group has open reports" else "$groupsReported groups have open reports",
                detail = body,
                trailing = "Groups",
                onClick = onOpenGroups,
            ),
        )
    }

    // Each waiting chat adds its own line keyed by "c" plus its conversation id; tapping it opens
    // that conversation.
    for (item in stats.attention) {
        val staff = item.staffName
        // A blank or missing staff name reads as "Not assigned".
        val subtitle = if (!staff.isNullOrBlank()) "With $staff · no reply yet" else "Not assigned · no reply yet"
        out.add(
            OwnerAttention(
                key = "c${item.conversationId}",
                icon = AqIcons3.Clock,
                tone = AqTone.Warning,
                title = "${item.customerName} waiting ${ownerWaitText(item.waitingMinutes)}",
                detail = subtitle,
                trailing = ownerShortWait(item.waitingMinutes),
                onClick = { onOpenChat(item.conversationId) },
            ),
        )
    }

    val app = stats.app
    // Staff without the app is total minus installed; a line is added only when both the total and
    // the difference are positive, so more installs than staff adds nothing.
    val missing = app.totalStaff - app.installedStaff
    if (app.totalStaff > 0 && missing > 0) {
        out.add(
            OwnerAttention(
                key = "app",
                icon = AqIcons3.UserMinus,
                tone = AqTone.Info,
                title = if (missing == 1) "1 staff member without the app" else "$missing staff without the app",
                detail = "Send them the install link and a login reminder.",
                trailing = "Invite",
                onClick = onInvite,
            ),
        )
    }

    return out
}

/**
 * Long wait text: under 60 minutes it is "N min"; under a day, hours with any leftover minutes, so
 * 60 gives "1 h" and 125 gives "2 h 5 min"; from a day on, leftover minutes are dropped: 1440
 * gives "1 day", 2880 "2 days" and 1500 "1 d 1 h".
 */
private fun ownerWaitText(minutes: Int): String {
    if (minutes < 60) {
        return "$minutes min"
    }
    val hours = minutes / 60
    val rest = minutes % 60
    if (minutes < 24 * 60) {
        return if (rest == 0) "$hours h" else "$hours h $rest min"
    }
    val days = hours / 24
    val restHours = hours % 24
    if (restHours == 0) {
        return if (days == 1) "1 day" else "$days days"
    }
    return "$days d $restHours h"
}

/** Compact form for chips: `12m`, `3h`, `2d`. */
private fun ownerShortWait(minutes: Int): String = when {
    // Each form truncates: 59 gives "59m", 119 gives "1h", 1500 gives "1d".
    minutes < 60 -> "${minutes}m"
    minutes < 24 * 60 -> "${minutes / 60}h"
    else -> "${minutes / (24 * 60)}d"
}

// Card listing the owner's pending items, or a "nothing to review" message when the list is empty.
@Composable
private fun OwnerAttentionCard(lines: List<OwnerAttention>) {
    // Zero card padding lets each row reach the card edges so its tap area and divider inset are
    // controlled by the row itself.
    AqCard(verticalPadding = 0.dp) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 14.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Needs attention", color = Aq.textMuted,
                style = AqType.sectionHeader, modifier = Modifier.weight(1f),
            )
            // The count includes every line, so it can be larger than the waiting figure in the
            // hero, which counts only waiting chats and caps at 5+.
            if (lines.isNotEmpty()) {
                Text("${lines.size}", color = Aq.accentText, style = AqType.subhead)
            }
        }
        // An empty list shows a success tile in place of rows.
        if (lines.isEmpty()) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            ) {
                AqIconTile(AqIcons3.checkCircle, tone = AqTone.Success, size = 40.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text("All caught up", color = Aq.text, style = AqType.rowTitleStrong)
                    Text(
                        "Nobody is waiting and there is nothing to review.",
                        color = Aq.muted, style = AqType.rowSubtitle,
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
        } else {
            // The 68dp divider inset equals the row's 16dp padding plus the 40dp icon tile plus
            // the 12dp gap, so dividers start under the text column.
            lines.forEachIndexed { idx, attention ->
                if (idx > 0) OwnerDivider(68.dp)
                OwnerAttentionRow(attention)
            }
            Spacer(Modifier.height(4.dp))
        }
    }
}

// A tappable attention row: an icon tile, a title with a detail line, and a trailing caption.
@Composable
private fun OwnerAttentionRow(attention: OwnerAttention) {
    // The view is read for the haptic tap given before each row action.
    val view = LocalView.current
    // clickable is applied before padding, so the whole padded row is the touch target; the 64dp
    // minimum height keeps one-line details from shrinking it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .clickable(onClickLabel = attention.title, role = Role.Button) {
                // Haptic feedback runs first, then the row's own action such as opening a chat or
                // the reports screen.
                AqHaptics.tap(view)
                attention.onClick()
            }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AqIconTile(attention.icon, tone = attention.tone, size = 40.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // The title is held to one line and the detail to two, so every row keeps a bounded
            // height.
            Text(
                attention.title,
                color = Aq.text,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = AqType.rowTitleStrong
            )
            Spacer(Modifier.height(1.dp))
            Text(
                attention.detail,
                color = Aq.muted,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = AqType.rowSubtitle
            )
        }
        Spacer(Modifier.width(10.dp))
        // The trailing caption is a compact wait or an action word such as "Review" or "Invite".
        Text(
            attention.trailing,
            color = Aq.textMuted,
            maxLines = 1,
            style = AqType.caption
        )
    }
}

// Draws the group card: the group count, the reported and deleted counts, and a stack of previews.
@Composable
private fun OwnerGroupsCard(
    active: Int?,
    deleted: Int,
    reported: Int,
    preview: List<OwnerGroupRow>,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The whole card is one tap target and opens the groups destination even when the feature is
    // off.
    AqCard(onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AqIconTile(AqIcons3.chats, tone = AqTone.Accent, size = 44.dp)
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A null active count shows the plain "Groups" title instead of a number.
                    Text(
                        text = when {
                            active == null -> "Groups"
                            active == 1 -> "1 active group"
                            else -> "$active active groups"
                        },
                        style = AqType.headline,
                        color = Aq.text,
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The warning tag appears when groups are not enabled; the title gives up
                    // width through its weight.
                    if (!enabled) {
                        Spacer(modifier = Modifier.width(8.dp))
                        AqTag("Turned off", tone = AqTone.Warning)
                    }
                }
                Spacer(modifier = Modifier.height(2.dp))
                // Only non-zero counts are listed: 1 reported and 2 deleted gives "1 reported · 2
                // deleted".
                val sub = buildList {
                    if (reported > 0) add(if (reported == 1) "1 reported" else "$reported reported")
                    if (deleted > 0) add("$deleted deleted")
                }
                // Any reported group tints the whole line with the danger colour; with nothing to
                // list it shows a fixed hint.
                Text(
                    text = if (sub.isEmpty()) "See, moderate or delete any group chat" else sub.joinToString(" · "),
                    style = AqType.rowSubtitle,
                    color = if (reported > 0) Aq.dangerText else Aq.muted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The avatar stack is left out when there is no preview, so the chevron moves next to
            // the text.
            if (preview.isNotEmpty()) {
                Spacer(modifier = Modifier.width(8.dp))
                OwnerGroupStack(preview)
            }
            Spacer(modifier = Modifier.width(6.dp))
            Icon(AqIcons3.chevron, contentDescription = null, modifier = Modifier.size(18.dp), tint = Aq.textMuted)
        }
    }
}

// Overlapping avatars of the first three groups, each shifted 18dp to the right.
@Composable
private fun OwnerGroupStack(list: List<OwnerGroupRow>) {
    // At most three previews are drawn, whatever the list length.
    val top3 = list.take(3)
    val ring = Aq.surface2
    // Boxes draw later children on top, so each group's avatar overlaps the one before it.
    Box(
        modifier = Modifier
            .width(((top3.size - 1) * 18 + 30).dp)
            .height(34.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Each 34dp slot is the 30dp avatar plus 2dp padding on each side, filled with the surface
        // colour to form a ring.
        top3.forEachIndexed { i, gr ->
            Box(
                modifier = Modifier
                    .offset(x = (i * 18).dp)
                    .size(34.dp)
                    .clip(AqShapes.groupAvatar)
                    .background(ring)
                    .padding(2.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The group's privacy preset is passed on to the avatar along with its picture and
                // name.
                AqGroupAvatar(
                    url = gr.group.avatarUrl,
                    name = gr.group.name,
                    size = 30.dp,
                    privacy = gr.group.privacy.preset
                )
            }
        }
    }
}

// Quick actions of the owner home screen: a card that lays out the actions
// in rows of four, and a tile for one action.

@Composable
private fun OwnerQuickActionsCard(actions: List<OwnerQuickAction>) {
    // Actions are split into rows of four in list order.
    AqCard(verticalPadding = 16.dp) {
        // chunked(4) makes full rows of four and a shorter final row for any remainder: five
        // actions give a row of four and a row of one.
        actions.chunked(4).forEach { rowActions ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                rowActions.forEach { action ->
                    OwnerQuickActionTile(action, Modifier.weight(1f))
                }
                // Pads a short row with weighted spacers so its tiles keep the same width as tiles
                // in full rows.
                repeat(4 - rowActions.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * A single quick action: a tinted icon tile above its label; a tap gives haptic feedback and runs
 * the action's callback.
 */
@Composable
private fun OwnerQuickActionTile(action: OwnerQuickAction, modifier: Modifier = Modifier) {
    val view = LocalView.current
    Column(
        modifier
            .clip(AqShapes.tile)
            .clickable(role = Role.Button, onClickLabel = action.label) {
                AqHaptics.tap(view)
                action.onClick()
            }
            .padding(horizontal = 2.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        AqIconTile(action.icon, tone = action.tone, size = 48.dp)
        Spacer(Modifier.height(6.dp))
        // Labels may wrap to two lines before ellipsis, since the tile is a quarter of the card
        // width.
        Text(
            action.label,
            style = AqType.caption,
            color = Aq.text,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

// The row that presents one top staff member, with a rank badge, avatar, name, rating and open chat count.
@Composable
private fun OwnerTopStaffRow(rank: Int, staff: TopStaff, onClick: () -> Unit) {
    // Rank 1 gets the own-bubble brush and matching text colour; other ranks get a sunken disc,
    // with a thin border added only in the dark theme.
    val isOne = rank == 1
    // The row is clipped before clickable so the ripple follows the tile shape; every row uses the
    // same callback passed in.
    Row(modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp).clip(AqShapes.tile)
        .clickable(role = Role.Button, onClickLabel = staff.name, onClick = onClick)
        .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.size(26.dp).clip(CircleShape)
            .then(if (isOne) Modifier.background(Aq.bubbleOwnBrush) else Modifier.background(Aq.surfaceSunken))
            .then(if (!isOne && Aq.isDark) Modifier.border(1.dp, Aq.border, CircleShape) else Modifier),
            contentAlignment = Alignment.Center) {
            Text("$rank", style = AqType.badgeSmall, color = if (isOne) Aq.onBubbleOwn else Aq.muted)
        }
        Spacer(Modifier.width(12.dp))
        AqAvatar(url = staff.avatarUrl, name = staff.name, seed = staff.id, size = 42.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // Name and verified badge share one line; the rating line below receives the average
            // and count.
            NameWithBadge(name = staff.name, verified = staff.verified, fontSize = 15.5.sp,
                weight = FontWeight.SemiBold, size = 15.dp)
            RatingLine(rating = staff.ratingAvg, count = staff.ratingCount)
        }
        Spacer(Modifier.width(8.dp))
        // Open chat count with singular wording only for exactly 1.
        Text(if (staff.openChats == 1) "1 open" else "${staff.openChats} open", style = AqType.caption, color = Aq.muted)
    }
}

// The adoption card that summarises how many staff have the app installed, with a
// progress bar and the latest release note.
@Composable
private fun OwnerAdoptionCard(stats: OwnerStats) {
    val app = stats.app
    val total = app.totalStaff
    // Installed share of all staff clamped to 0..1; with zero staff it is 0 to avoid dividing by
    // zero.
    val progress = if (total > 0) {
        (app.installedStaff.toFloat() / total.toFloat()).coerceIn(0f, 1f)
    } else {
        0f
    }
    AqCard(verticalPadding = 16.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AqIconTile(
                icon = AqIcons3.Phone,
                tone = AqTone.Info,
                size = 40.dp
            )
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "App installed",
                    style = AqType.rowTitleStrong,
                    color = Aq.text
                )
                // With no staff accounts the subtitle says so instead of "0 of 0".
                Text(
                    text = if (total == 0) {
                        "No staff accounts yet."
                    } else {
                        "${app.installedStaff} of $total staff signed in on a phone"
                    },
                    style = AqType.rowSubtitle,
                    color = Aq.muted
                )
            }
            // The percentage truncates: 3 of 4 gives 75%, 2 of 3 gives 66%.
            Text(
                text = "${(progress * 100f).toInt()}%",
                style = AqType.stat,
                color = Aq.accentText
            )
        }
        Spacer(modifier = Modifier.height(12.dp))
        OwnerProgressBar(progress = progress)
        // The release line appears only when a non-blank released version is present.
        val released = app.releasedVersion
        if (!released.isNullOrBlank()) {
            Spacer(modifier = Modifier.height(10.dp))
            Text(
                text = "Latest release $released: ${ownerPlural(app.onLatest, "staff member")} " +
                    "on it",
                style = AqType.caption,
                color = Aq.muted
            )
        }
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = "App updates are managed by the platform admin.",
            style = AqType.caption,
            color = Aq.textMuted
        )
    }
}

// Announcement card: icon, title, author/time line, body and a "Read more" hint while collapsed.
@Composable
private fun OwnerAnnouncementCard(
    announcement: Announcement,
    expanded: Boolean,
    onClick: () -> Unit,
) {
    // The card's tap toggles expansion through the caller; the card itself holds no state.
    AqCard(onClick = onClick, verticalPadding = 16.dp) {
        Row(verticalAlignment = Alignment.Top) {
            AqIconTile(AqIcons3.megaphone, tone = AqTone.Accent, size = 36.dp)
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                // A blank title falls back to "Announcement"; expanded titles may take up to five
                // lines.
                Text(
                    text = announcement.title.ifBlank { "Announcement" },
                    style = AqType.rowTitleStrong,
                    color = Aq.text,
                    maxLines = if (expanded) 5 else 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Only a positive parsed time is shown; a value that parses to zero or less is
                // left out.
                val ts = Fmt.parseIso(announcement.createdAt)
                // The meta line joins a non-blank author name and the formatted time with a middle
                // dot; with neither, the line is omitted.
                val tsParts = buildList {
                    announcement.createdByName?.takeIf { it.isNotBlank() }?.let { add(it) }
                    if (ts > 0L) add(Fmt.listTime(ts))
                }
                if (tsParts.isNotEmpty()) {
                    Text(tsParts.joinToString(" \u00b7 "), style = AqType.caption, color = Aq.muted)
                }
                Spacer(Modifier.height(6.dp))
                // Collapsed bodies stop at two lines; expanded ones have no line limit.
                Text(
                    text = announcement.body,
                    style = AqType.callout,
                    color = Aq.text,
                    maxLines = if (expanded) Int.MAX_VALUE else 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The hint depends on body length, not on measured overflow: a body longer than 90
                // characters shows "Read more" while collapsed.
                if (!expanded && announcement.body.length > 90) {
                    Text(
                        text = "Read more",
                        style = AqType.subhead,
                        color = Aq.accentText,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                }
            }
        }
    }
}

/**
 * Platform banner at the top of the screen: the announcement body, an optional link button and a
 * close button that calls onDismiss.
 */
@Composable
private fun OwnerPlatformBanner(
    announcement: PlatformAnnouncement,
    onOpen: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    AqCard(Modifier.ownerEnter(0), verticalPadding = 16.dp) {
        Row(verticalAlignment = Alignment.Top) {
            AqIconTile(AqIcons3.megaphone, tone = AqTone.Accent, size = 40.dp)
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text("Announcement", style = AqType.overline, color = Aq.accentText)
                Spacer(Modifier.height(2.dp))
                // The body is shown in full, with no line limit.
                Text(announcement.body, style = AqType.callout, color = Aq.text)
                // The trimmed URL is both checked and passed to onOpen.
                val url = announcement.linkUrl?.trim()
                // Only http(s) links get an open button
                if (!url.isNullOrEmpty() && (url.startsWith("https://") || url.startsWith("http://"))) {
                    Spacer(Modifier.height(4.dp))
                    // A blank or missing link label falls back to "Learn more".
                    AqGhostButton(
                        announcement.linkLabel?.trim()?.takeIf { it.isNotEmpty() } ?: "Learn more",
                        onClick = { onOpen(url) },
                        icon = AqIcons3.arrowRight,
                    )
                }
            }
            AqIconButton(AqIcons3.close, "Close announcement", onClick = onDismiss, tint = Aq.textMuted)
        }
    }
}

/**
 * Requests card: one tappable summary of join and payment requests, with the pending total
 * as a badge. When subscriptions are enabled and counts are known, the active, grace and
 * expired subscription counts follow below.
 */
@Composable
private fun OwnerRequestsCard(
    joinCount: Int,
    subCount: Int,
    subEnabled: Boolean,
    counts: SubscriptionCounts?,
    onOpenRequests: (section: String) -> Unit,
    onOpenSubscription: () -> Unit,
) {
    // The badge count is the sum of join and payment requests.
    val total = joinCount + subCount
    AqCard(
        Modifier.ownerEnter(5),
        verticalPadding = 0.dp,
    ) {
        // Combined header: single tappable area. Opens the subscription section when only
        // payments are waiting, otherwise the join section.
        androidx.compose.foundation.layout.Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 68.dp)
                .clickable(
                    onClickLabel = "Open requests",
                    role = Role.Button,
                    onClick = {
                        onOpenRequests(if (joinCount == 0 && subCount > 0) "subscription" else "join")
                    },
                )
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The inbox tile uses the accent tone only while something is waiting.
            AqIconTile(
                icon = AqIcons3.inbox,
                tone = if (total > 0) AqTone.Accent else AqTone.Neutral,
                size = 44.dp,
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    "Requests",
                    style = AqType.headline,
                    color = Aq.text,
                )
                // One-line combined summary: "N people want to join · N payments" or "Nothing waiting for you".
                val parts = buildList {
                    // Only non-zero counts appear: 2 join and 1 payment gives "2 people want to
                    // join · 1 payment".
                    if (joinCount > 0) add(if (joinCount == 1) "1 person wants to join" else "$joinCount people want to join")
                    if (subCount > 0) add(if (subCount == 1) "1 payment" else "$subCount payments")
                }
                val combinedSummary = if (parts.isEmpty()) "Nothing waiting for you" else parts.joinToString(" · ")
                Text(
                    combinedSummary,
                    style = AqType.rowSubtitle,
                    color = if (total > 0) Aq.accentText else Aq.muted,
                    maxLines = 1,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                )
            }
            // The unread badge is drawn only for a positive total.
            if (total > 0) {
                Spacer(Modifier.width(8.dp))
                AqUnreadBadge(count = total)
            }
            Spacer(Modifier.width(6.dp))
            Icon(
                AqIcons3.chevron,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Aq.textMuted,
            )
        }
        // Subscription counts inline when the feature is enabled.
        if (subEnabled && counts != null) {
            // Divider inset 16dp from the start, between the header and the subscription counts.
            OwnerDivider(16.dp)
            androidx.compose.foundation.layout.Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // All three counts open the subscription destination; expired is drawn in the
                // danger colour only when above zero.
                OwnerMiniStat("Active", counts.active.toString(), Modifier.weight(1f), tone = Aq.successText, onClick = onOpenSubscription)
                OwnerStatDivider()
                OwnerMiniStat("Grace", counts.grace.toString(), Modifier.weight(1f), tone = Aq.warningText, onClick = onOpenSubscription)
                OwnerStatDivider()
                OwnerMiniStat("Expired", counts.expired.toString(), Modifier.weight(1f), tone = if (counts.expired > 0) Aq.dangerText else Aq.text, onClick = onOpenSubscription)
            }
            Spacer(Modifier.height(4.dp))
        }
    }
}

// Readers for the state values collected by the owner home screen.
private fun ownerHomeStateOf(state: State<OwnerHomeState>) = state.value

private fun userOf(state: State<User?>) = state.value

private fun accountInfoOf(state: State<AccountInfo?>) = state.value

/** True when the platform admin made this business's staff chats private from the owner. */
private fun ownerChatPrivate(account: AccountInfo?): Boolean = account?.business?.chatPrivacy == true

// Small tag under the greeting that tells the owner staff chats are private.
@Composable
private fun ChatPrivateChip(onHero: Boolean = false) {
    // On the hero the chip uses the hero text colour over an 18% alpha of that colour; elsewhere
    // the accent text over the soft accent.
    val fg = if (onHero) Aq.onHero else Aq.accentText
    Box(
        Modifier.clip(AqShapes.pill)
            .background(if (onHero) Aq.onHero.copy(alpha = 0.18f) else Aq.accentSoft)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text("Staff chats are private", style = AqType.caption, color = fg, maxLines = 1)
    }
}

// Track with a filled share for the adoption card; progress is 0..1.
@Composable
private fun OwnerProgressBar(progress: Float) {
    // Clamped again so any caller value outside 0..1 still draws within the track.
    val value = progress.coerceIn(0f, 1f)
    Box(Modifier.fillMaxWidth().height(8.dp).clip(AqShapes.pill).background(Aq.surfaceSunken)) {
        // At zero only the track is drawn; otherwise the fill takes that fraction of the width.
        if (value > 0f) Box(Modifier.fillMaxWidth(value).fillMaxHeight().clip(AqShapes.pill).background(Aq.accent))
    }
}

// Top staff card body: one ranked row per staff member; a tap opens the staff tab.
@Composable
private fun TopStaffCardContent(stats: OwnerStats, onOpenStaff: () -> Unit) {
    // Ranks follow list order starting at 1; every row opens the same staff destination.
    stats.topStaff.forEachIndexed { i, staff ->
        OwnerTopStaffRow(rank = i + 1, staff = staff, onClick = onOpenStaff)
    }
}

/**
 * Shown in place of ranked rows when the top staff list is empty.
 */
@Composable
private fun TopStaffEmptyContent() {
    Text("No staff activity yet", style = AqType.rowTitleStrong, color = Aq.text)
    Spacer(Modifier.height(2.dp))
    Text(
        "Staff with the most rated chats show up here once customers start rating them.",
        style = AqType.rowSubtitle,
        color = Aq.muted,
    )
}

/**
 * Body of the empty announcements card; its title depends on state.loading.
 */
@Composable
private fun AnnouncementsEmptyContent(state: OwnerHomeState) {
    // While the first load runs there is nothing to say yet.
    Text(
        if (state.loading) "Loading announcements…" else "No announcements yet",
        style = AqType.rowTitleStrong,
        color = Aq.text,
    )
    Spacer(Modifier.height(2.dp))
    Text("News from the platform shows up here.", style = AqType.rowSubtitle, color = Aq.muted)
}
