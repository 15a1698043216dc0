package com.pelnotix.staff.ui.main

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelnotix.staff.app
import com.pelnotix.staff.ui.broadcast.BroadcastScreen
import com.pelnotix.staff.ui.chats.ChatsScreen
import com.pelnotix.staff.ui.chats.ChatsViewModel
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.home.HomeScreen
import com.pelnotix.staff.ui.link.LinkScreen
import com.pelnotix.staff.ui.me.MeScreen
import com.pelnotix.staff.ui.owner.OwnerHomeScreen
import com.pelnotix.staff.ui.owner.OwnerStaffScreen
import com.pelnotix.staff.ui.subscription.SubscribeGraceBanner
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqGlassBottomBar
import com.pelnotix.staff.ui.theme.AqMotion
import com.pelnotix.staff.ui.theme.AqNavItem
import com.pelnotix.staff.ui.updates.UpdateViewModel
import com.pelnotix.staff.ui.updates.UpdatesScreen

const val TAB_HOME = "home"
const val TAB_CHATS = "chats"
const val TAB_BROADCAST = "broadcast"
const val TAB_LINK = "link"
const val TAB_UPDATES = "updates"
const val TAB_ME = "me"

// Owner workspace tabs. `TAB_OVERVIEW` is the owner default.
const val TAB_OVERVIEW = "overview"
const val TAB_STAFF = "staff"

/**
 * True only for these eight ids, e.g. "chats" is true and "" or "Chats" is false. Which of them a
 * given user may actually see is decided separately by shellResolveTab.
 */
fun isKnownTab(t: String): Boolean = when (t) {
    TAB_HOME, TAB_CHATS, TAB_BROADCAST, TAB_LINK, TAB_UPDATES, TAB_ME,
    TAB_OVERVIEW, TAB_STAFF -> true
    else -> false
}

/** Bottom-nav tabs.
 *
 *  Regular users see Home / Chats / (Broadcast<canBroadcast>) / My link / Me.
 *  Owners get their own workspace tabs instead —
 *  Overview / Chats / Staff / Broadcast / Me — none of the personal
 *  Home/My-link surfaces apply to an owner account. */
private fun shellTabs(isOwner: Boolean, canBroadcast: Boolean): List<ShellTab> = buildList {
    if (isOwner) {
        add(ShellTab(TAB_OVERVIEW, "Overview", AqIcons3.Chart))
        add(ShellTab(TAB_CHATS, "Chats", AqIcons3.Chats))
        add(ShellTab(TAB_STAFF, "Staff", AqIcons3.Users))
        // Owners always get the Broadcast tab, regardless of the broadcast permission.
        add(ShellTab(TAB_BROADCAST, "Broadcast", AqIcons3.Megaphone))
        add(ShellTab(TAB_ME, "Me", AqIcons3.User))
    } else {
        add(ShellTab(TAB_HOME, "Home", AqIcons3.Home))
        add(ShellTab(TAB_CHATS, "Chats", AqIcons3.Chats))
        if (canBroadcast) add(ShellTab(TAB_BROADCAST, "Broadcast", AqIcons3.Megaphone))
        add(ShellTab(TAB_LINK, "My link", AqIcons3.Link))
        add(ShellTab(TAB_ME, "Me", AqIcons3.User))
    }
}

/** Maps a tab to one that makes sense for this user's role/caps, falling
 *  back to the role's default tab (Overview for an owner, Home otherwise). */
private fun shellResolveTab(tab: String, isOwner: Boolean, canBroadcast: Boolean): String {
    if (isOwner) {
        return when (tab) {
            // Updates passes through for owners too. Home and My link are not in this list, so an
            // owner given "link" lands on "overview".
            TAB_OVERVIEW, TAB_STAFF, TAB_CHATS, TAB_BROADCAST, TAB_ME, TAB_UPDATES -> tab
            else -> TAB_OVERVIEW
        }
    }
    return when (tab) {
        TAB_HOME, TAB_CHATS, TAB_LINK, TAB_UPDATES, TAB_ME -> tab
        // A staff user without the broadcast permission who is sent to Broadcast falls back to
        // Home, not to the Overview default.
        TAB_BROADCAST -> if (canBroadcast) TAB_BROADCAST else TAB_HOME
        else -> TAB_HOME
    }
}

/**
 * The shell once authenticated: the tabs of the right role's workspace over a
 * bottom bar, with the in-app update prompt reachable from the Me tab.
 *
 * The active tab is passed down as a plain [tab] string + [onTab] callback.
 * Each tab body is wrapped in SaveableStateProvider so a tab's UI state
 * survives switching away and back. Owners have their own workspace tabs
 * rather than the staff shell's personal Home/My-link surfaces. See
 * [shellTabs]/[shellResolveTab].
 *
 * `updateVm` is passed in from outside so the prompt outlives this screen;
 * the owner reports-open count badges their "Overview" tab.
 */
@Composable
fun MainScreen(
    tab: String,
    onTab: (String) -> Unit,
    updateVm: UpdateViewModel,
    actions: ShellActions,
    nav: ChatNav,
    chatsVm: ChatsViewModel = viewModel(),
    shellVm: ShellViewModel = viewModel(),
) {
    val ctx = LocalContext.current
    val unread by chatsVm.state.collectAsStateWithLifecycle()
    val updateState by updateVm.state.collectAsStateWithLifecycle()
    val user by ctx.app.store.userFlow.collectAsStateWithLifecycle()
    val account by ctx.app.store.accountFlow.collectAsStateWithLifecycle()
    val reportsOpen by shellVm.reportsOpen.collectAsStateWithLifecycle()
    val stateHolder = rememberSaveableStateHolder()
    val unreadChats = unread.totalUnread
    // A null user, for example before the store has loaded, counts as non-owner, so the staff tabs
    // and the Home default apply until the flow emits.
    val isOwner = user?.isOwner == true
    // Owners always count as able to broadcast. This keeps shellTabs and shellResolveTab in
    // agreement, since the owner branch lists Broadcast unconditionally.
    val canBroadcast = isOwner || user?.canBroadcast == true
    // The caller's tab string is never rewritten here. A stale or role-mismatched value is only
    // resolved for display, so onTab receives nothing until the user navigates.
    val currentTab = shellResolveTab(tab, isOwner, canBroadcast)
    // The Updates screen is pushed over the current tab rather than being a
    // tab of its own — map it to its parent tab for the bottom bar's selected
    // state.
    val selectedTab = if (currentTab == TAB_UPDATES) TAB_ME else currentTab
    val defaultTab = if (isOwner) TAB_OVERVIEW else TAB_HOME
    // Pending join requests badge the owner Staff tab.
    val pendingJoinRequests = if (isOwner) account?.requests?.total ?: 0 else 0
    // Back from Updates returns to Me; back from any other non-default tab
    // returns to the role's default tab.
    BackHandler(enabled = currentTab == TAB_UPDATES) { onTab(TAB_ME) }
    // The two handlers are never enabled together. On the default tab both are disabled, so back
    // falls through to whatever handles it outside this screen.
    BackHandler(enabled = currentTab != defaultTab && currentTab != TAB_UPDATES) { onTab(defaultTab) }
    // Re-check stale staff and chat state whenever the screen resumes.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        shellVm.refreshIfStale()
        chatsVm.refreshIfStale()
    }
    // Also runs on first composition, and again whenever the role flips, so shell data matches the
    // workspace now shown.
    LaunchedEffect(isOwner) { shellVm.refresh() }
    // POST_NOTIFICATIONS is a runtime grant on Android 13+. Ask once; a
    // refusal just means the app runs without system notifications.
    val notifPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* granted or not — either way no retry loop */ }
    // Keyed on Unit, so this check repeats each time MainScreen enters composition, not just once
    // per install. Below Android 13 no request is made.
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
        ) {
            notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    // Soft transition: the tab body dims to 35% and eases back to full over
    // ~220ms on every tab change (AqMotion's standard easing). Reduced motion:
    // the content still swaps, just without the fade.
    val tabAlpha = remember { Animatable(1f) }
    // Keyed on the resolved tab, so a new tab change cancels any running fade and restarts it from
    // 0.35. Resolving to the same tab does not replay it.
    LaunchedEffect(currentTab) {
        if (AqMotion.reduced) {
            tabAlpha.snapTo(1f)
        } else {
            // The snap must come before animateTo so each change starts visibly dimmed. Without it
            // a mid-fade switch would only continue from its current alpha.
            tabAlpha.snapTo(0.35f)
            tabAlpha.animateTo(1f, tween(AqMotion.BASE, easing = AqMotion.standard))
        }
    }
    Column(modifier = Modifier.fillMaxSize().background(Aq.sand)) {
        // Grace state: warning above every staff tab.
        if (!isOwner) {
            // Shown only for a non-owner whose subscription is in grace. A null account or
            // subscription shows nothing.
            account?.subscription?.takeIf { it.isGrace }?.let {
                SubscribeGraceBanner(it, actions.openMySubscription, Modifier, true)
            }
        }
        // Consume the status-bar inset when the grace banner above already
        // draws on top of it, so each tab's own top bar doesn't re-pad and
        // double the gap. Only applied when a banner is actually shown.
        val graceBannerShown = !isOwner &&
            account?.subscription?.takeIf { it.isGrace } != null
        // weight(1f) gives the tab body all height left between the optional banner and the bottom
        // bar, which keeps the bar pinned to the bottom.
        Box(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .then(
                    if (graceBannerShown) Modifier.consumeWindowInsets(WindowInsets.statusBars)
                    else Modifier
                )
                .graphicsLayer { alpha = tabAlpha.value },
        ) {
            // SaveableStateProvider scopes whatever state each tab body uses to
            // its own slot, keyed by tab id — composition-only state (scroll
            // position, remember/rememberSaveable usages) survives switching
            // away and back within one process.
            stateHolder.SaveableStateProvider(currentTab) {
                // currentTab is already resolved, so the else branch only ever receives TAB_ME.
                when (currentTab) {
                    // Owner workspace.
                    TAB_OVERVIEW -> OwnerHomeScreen(
                        onOpenChat = actions.openChat,
                        onOpenReports = actions.openReports,
                        onOpenReviews = actions.openOwnerReviews,
                        onOpenTeams = actions.openTeams,
                        onOpenSettings = actions.openOwnerSettings,
                        onOpenReleases = actions.openReleases,
                        onBroadcast = actions.newBroadcast,
                        onInvite = actions.invite,
                        onOpenCustomers = actions.openCustomers,
                        onOpenStaff = { onTab(TAB_STAFF) },
                        onOpenGroups = actions.openOwnerGroups,
                        onOpenRequests = actions.openRequests,
                        onOpenSubscription = actions.openSubscriptionSettings,
                    )
                    TAB_STAFF -> OwnerStaffScreen(
                        onOpenMember = actions.openStaffDetail,
                        onOpenPending = actions.createStaff,
                        onOpenTeams = actions.openTeams,
                        onOpenRequests = { actions.openRequests("join") },
                        onOpenJoinRequests = actions.openJoinLink,
                    )
                    // The Chats screen shares chatsVm with the unread badge, so reads made there
                    // update the Chats tab count directly.
                    TAB_CHATS -> ChatsScreen(
                        vm = chatsVm,
                        chatNav = nav,
                        onOpenLink = actions.openLink,
                        onOpenUpdates = { onTab(TAB_UPDATES) },
                        onOpenReplies = actions.openQuickReplies,
                    )
                    // Personal staff surfaces (Home / My-link) — reachable only as
                    // a non-owner user (shellTabs/shellResolveTab never offer them
                    // to an owner).
                    TAB_HOME -> HomeScreen(
                        onOpenEvent = actions.openChat,
                        onOpenCustomers = actions.openCustomers,
                        onOpenReplies = actions.openQuickReplies,
                        onBroadcast = if (canBroadcast) actions.newBroadcast else null,
                        onMyLink = { onTab(TAB_LINK) },
                        onUpdates = { onTab(TAB_UPDATES) },
                        onOpenHealth = actions.openHealth,
                        updateAvailable = updateState.newer,
                        remoteVersion = updateState.release?.versionName,
                        onReviews = actions.openMyReviews,
                        onOpenGroups = actions.openGroups,
                        onOpenResolved = {
                            chatsVm.setFilter("resolved")
                            onTab(TAB_CHATS)
                        },
                    )
                    TAB_LINK -> LinkScreen()
                    TAB_BROADCAST -> BroadcastScreen(onNew = actions.newBroadcast)
                    // Updates is pushed over the Me tab; back returns to Me.
                    TAB_UPDATES -> UpdatesScreen(updateVm, onBack = { onTab(TAB_ME) })
                    else -> MeScreen(
                        actions = actions,
                        onCheckUpdates = { onTab(TAB_UPDATES) },
                        updateAvailable = updateState.newer,
                        updateVersion = updateState.release?.versionName,
                        updateNotes = updateState.release?.notes,
                        reportsOpen = reportsOpen,
                    )
                }
            }
        }
        // Owner and staff use different tab lists, but selection uses selectedTab. While Updates
        // is open, Me stays highlighted.
        AqGlassBottomBar(
            items = shellTabs(isOwner, canBroadcast).map { tab ->
                AqNavItem(
                    key = tab.id,
                    label = tab.label,
                    icon = tab.icon,
                    // Badges: chats shows the total unread; the owner Staff
                    // tab shows pending join requests; the owner Overview tab
                    // shows open reports; Me is dotted on an available update.
                    badge = when (tab.id) {
                        // totalUnread across all chats, not the number of chats with unread
                        // messages.
                        TAB_CHATS -> unreadChats
                        TAB_STAFF -> pendingJoinRequests
                        // The same reportsOpen value is also handed to MeScreen, so both places
                        // show one count.
                        TAB_OVERVIEW -> reportsOpen
                        else -> 0
                    },
                    dot = tab.id == TAB_ME && updateState.newer,
                )
            },
            selected = selectedTab,
            onSelect = { onTab(it) },
        )
    }
}
