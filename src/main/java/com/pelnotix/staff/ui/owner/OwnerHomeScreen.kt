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

/**
 * Needed for PullToRefreshBox, which is experimental in Material 3.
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
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // resumes afterwards.
    val state by vm.state.collectAsStateWithLifecycle()
    val me by vm.user.collectAsStateWithLifecycle()
    val account by vm.account.collectAsStateWithLifecycle()
    val view = LocalView.current
    val ctx = LocalContext.current
    // Read from the view model only on first composition. Dismissing sets it locally as well as in
    // the view model, so the banner hides at once without waiting for a reload.
    var dismissedId by remember { mutableStateOf(vm.dismissedAnnouncementId()) }

    // Runs once each time the screen enters composition. A reload happens only if the view model
    // judges its data stale.
    LaunchedEffect(Unit) { vm.reloadIfStale() }

    // Computed once per entry into composition. They do not refresh while the screen stays on
    // screen, for example across midnight.
    val greeting = remember { ownerGreeting() }
    val today = remember { ownerTodayLabel() }
    // Recomputed only when the account's business name changes. The text itself comes from the
    // view model, not from account directly.
    val business = remember(account?.business?.name) { vm.businessName() }

    // Announcement expand/collapse state.
    var expandedId by remember { mutableStateOf(0L) }

    Column(
        Modifier
            .fillMaxSize()
            .then(if (Aq.heroHeaders) Modifier.background(Aq.sand) else Modifier.aqHeroBackground())
            .windowInsetsPadding(WindowInsets.statusBars),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        PullToRefreshBox(
            isRefreshing = state.refreshing,
            onRefresh = { AqHaptics.tap(view); vm.refresh() },
            modifier = Modifier.fillMaxSize(),
        ) {
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(top = 10.dp, bottom = 28.dp)
            ) {
                // This stays null until the first successful load. The hero subtitle, attention
                // card, top staff and adoption sections all depend on it.
                val stats = state.stats

                // ─── Announcement ──────────────────────────────────────
                account?.announcement?.let { a ->
                    if (a.isActive && a.body.isNotBlank() && a.id != dismissedId) {
                        OwnerPlatformBanner(
                            a,
                            onOpen = { url -> ownerOpenUrl(ctx, url) },
                            onDismiss = {
                                AqHaptics.tap(view)
                                vm.dismissAnnouncement(a.id); dismissedId = a.id
                            },
                        )
                        Spacer(Modifier.height(10.dp))
                    }
                }

                // ─── Hero ──────────────────────────────────────────────
                val chatPrivate = ownerChatPrivate(account)
                // Takes the first non-empty word, so "  Ana  Maria " gives "Ana". A null or blank
                // name gives "", and the greeting then stands alone.
                val firstName =
                    me?.name.orEmpty().trim().split(' ').firstOrNull { it.isNotEmpty() }.orEmpty()
                val helloLine = if (firstName.isNotEmpty()) "$greeting, $firstName" else greeting
                val heroStats = ownerHeroSubtitle(today, stats)
                OwnerOverviewHero(
                    business = business,
                    greeting = helloLine,
                    subtitle = heroStats,
                    myAvatarUrl = me?.avatarUrl,
                    myName = me?.name ?: "Me",
                    myId = me?.id ?: 0L,
                    stats = stats,
                    onOpenStaff = onOpenStaff,
                    chatPrivate = chatPrivate,
                )

                // ─── Chat private ──────────────────────────────────────
                if (chatPrivate) {
                    Spacer(Modifier.height(10.dp))
                    ChatPrivateCard(
                        Modifier.ownerEnter(1)
                    )
                }

                // ─── Requests in flight ────────────────────────────────
                val requests = account?.requests
                // The card shows when the account carries request counts or the subscription
                // feature is on. Missing counts show as 0.
                if (requests != null || state.subEnabled) {
                    Spacer(Modifier.height(10.dp))
                    val onTab: (String) -> Unit = { tab ->
                        AqHaptics.tap(view)
                        onOpenRequests(tab)
                    }
                    OwnerRequestsCard(
                        staffJoin = requests?.staffJoin ?: 0,
                        subscription = requests?.subscription ?: 0,
                        subEnabled = state.subEnabled,
                        subCounts = state.subCounts,
                        onTab = onTab,
                        onSubscription = { AqHaptics.tap(view); onOpenSubscription() },
                    )
                }

                when {
                    // The skeleton shows only while nothing has loaded yet. Once stats exist, a
                    // refresh keeps the previous cards on screen instead of falling back to this
                    // placeholder.
                    stats == null && state.loading -> {
                        Spacer(Modifier.height(8.dp))
                        OwnerCardSkeleton(150.dp)
                        OwnerCardSkeleton(196.dp)
                        OwnerCardSkeleton(84.dp)
                    }
                    // The error card appears only when there are no stats and no load is running.
                    // A failed refresh with earlier stats still present keeps those stats, and
                    // state.error is not shown.
                    stats == null -> {
                        Spacer(Modifier.height(8.dp))
                        OwnerErrorCard(title = "Could not load your overview", message = state.error) { vm.refresh() }
                    }
                    else -> {
                        Spacer(Modifier.height(10.dp))

                        OwnerRatingCard(stats, onOpenReviews)
                        OwnerAttentionCard(
                            lines = ownerAttentionLines(
                                stats = stats,
                                reported = state.groupsReported,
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
                OwnerGroupsCard(
                    active = state.groupsActive,
                    deleted = state.groupsDeleted,
                    reported = state.groupsReported,
                    preview = state.groupsPreview,
                    supportEnabled = state.groupsEnabled,
                    onOpenGroups = { AqHaptics.tap(view); onOpenGroups() },
                )

                // ─── Quick actions ─────────────────────────────────────
                AqSectionHeader("Quick actions")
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
                    AqSectionHeader("Top staff", actionLabel = "See all", onAction = onOpenStaff)
                    if (stats.topStaff.isEmpty()) {
                        AqCard(padding = 16.dp) { TopStaffEmptyContent() }
                    } else {
                        AqCard(padding = 16.dp, verticalPadding = 6.dp) { TopStaffCardContent(stats, onOpenStaff) }
                    }

                    AqSectionHeader("Staff app")
                    OwnerAdoptionCard(stats)
                }

                // ─── Announcements ─────────────────────────────────────
                AqSectionHeader("Announcements")
                if (state.announcements.isEmpty()) {
                    AqCard(padding = 16.dp) { AnnouncementsEmptyContent(state) }
                } else {
                    for (ann in state.announcements) {
                        val isExpanded = expandedId == ann.id
                        OwnerAnnouncementCard(
                            a = ann,
                            expanded = isExpanded,
                            onToggle = { expandedId = if (expandedId == ann.id) 0L else ann.id },
                        )
                    }
                }
            }
        }
    }
}
