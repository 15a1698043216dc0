/*
 * Builds the app's single navigation shell: string route patterns, pure helpers that pick the home
 * or start route from the stored account, and helpers that open chats by either replacing or
 * reusing back-stack entries. AppRoot hosts one NavHost and wires every screen to a shared
 * controller through the ChatNav, ShellActions and AdminNav callback bundles. Long-lived effects
 * collect session expiry, stored-account changes, server gate codes and realtime events, then turn
 * them into navigation. Launch intents from join links and notifications become routes too.
 * Anything that navigates waits for navReady, which only turns true after the NavHost has
 * composed, and turns false again while the lock screen replaces it.
 */
package com.pelnotix.staff.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.pelnotix.staff.App
import com.pelnotix.staff.call.CallActivity
import com.pelnotix.staff.call.CallNotifier
import com.pelnotix.staff.data.Store
import com.pelnotix.staff.data.migrateLocalMutes
import com.pelnotix.staff.data.str
import com.pelnotix.staff.getApp
import com.pelnotix.staff.push.NotifFix
import com.pelnotix.staff.push.Notifier
import com.pelnotix.staff.push.Push
import com.pelnotix.staff.ui.admin.AdminNav
import com.pelnotix.staff.ui.join.joinBizCode
import com.pelnotix.staff.ui.main.ChatNav
import com.pelnotix.staff.ui.main.ShellActions
import com.pelnotix.staff.ui.main.isKnownTab
import com.pelnotix.staff.ui.security.LockScreen
import com.pelnotix.staff.ui.security.SecurityState
import com.pelnotix.staff.ui.theme.AqMotion
import com.pelnotix.staff.ui.theme.AqSnackbarHost
import com.pelnotix.staff.ui.theme.AqSplashScreen
import com.pelnotix.staff.ui.updates.UpdateDialog
import com.pelnotix.staff.ui.updates.UpdateViewModel
import com.pelnotix.staff.util.ShellIntents
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

// Navigation routes
private const val ROUTE_MAIN = "main"
/**
 * Brace segments are path or query arguments whose types and defaults are declared where each
 * pattern is registered. "thread/5" matches this pattern with msg taking its default of 0. The
 * same strings are compared against destination.route elsewhere, so each pattern must stay
 * identical to the registered one.
 */
private const val ROUTE_THREAD = "thread/{id}?msg={msg}"
private const val ROUTE_GROUP_INFO = "group/{id}/info"
private const val ROUTE_GROUP_EDIT = "group/{id}/edit"
private const val ROUTE_GROUP_INVITE = "group/{id}/invite"
private const val ROUTE_GROUP_REQUESTS = "group/{id}/requests"
private const val ROUTE_GROUP_PRIVACY = "group/{id}/privacy"
private const val ROUTE_GROUP_ADD = "group/{id}/add"
private const val ROUTE_GROUP_NEW = "group/new"
private const val ROUTE_MEDIA = "media/{kind}/{id}"
private const val ROUTE_STARRED = "starred?kind={kind}&id={id}"
/**
 * shellTopIsOtherChat and popUpTo in openGroupChat match this exact pattern string, so renaming it
 * here also changes which entries those helpers find.
 */
private const val ROUTE_GROUP = "group/{id}?msg={msg}"
private const val ROUTE_ADMIN = "admin"
private const val ROUTE_ADMIN_ANNOUNCEMENTS = "admin/announcements"
private const val ROUTE_ADMIN_BUSINESS = "admin/business/{id}"
private const val ROUTE_ADMIN_BUSINESS_NEW = "admin/business/new"
private const val ROUTE_ADMIN_DEFAULTS = "admin/defaults"
private const val ROUTE_ADMIN_RELEASES = "admin/releases"
private const val ROUTE_APPEARANCE = "appearance"
private const val ROUTE_COMPOSE = "broadcast/new?groupId={groupId}"
private const val ROUTE_CUSTOMERS = "customers"
private const val ROUTE_GATE_APPROVAL = "gate/approval"
private const val ROUTE_GATE_SUBSCRIPTION = "gate/subscription"
private const val ROUTE_HEALTH = "notifhealth"
private const val ROUTE_JOIN = "join?code={code}"
private const val ROUTE_LABEL = "labels/{id}"
private const val ROUTE_LABELS = "labels"
private const val ROUTE_LOGIN = "login"
private const val ROUTE_ONBOARDING = "onboarding"
private const val ROUTE_SEARCH = "search"
private const val ROUTE_SECURITY = "security"
private const val ROUTE_SLUG = "slug"

/** Owner-only screens. */
private const val ROUTE_REPORTS = "owner/reports"
private const val ROUTE_REPORT = "owner/report/{id}"
private const val ROUTE_STAFF_NEW = "owner/staffnew"
/**
 * Opened as plain "owner/reviews", staffId falls back to the -1 default registered below.
 */
private const val ROUTE_OWNER_REVIEWS = "owner/reviews?staffId={staffId}"
private const val ROUTE_STAFF = "owner/staff/{id}"
private const val ROUTE_SETTINGS = "owner/settings"
private const val ROUTE_OWNER_JOIN_LINK = "owner/join-link"
private const val ROUTE_OWNER_SUBSCRIPTION = "owner/subscription"
/**
 * A tab left out of the link falls back to "join", the default registered below.
 */
private const val ROUTE_OWNER_REQUESTS = "owner/requests?tab={tab}"
private const val ROUTE_OWNER_GROUPS = "owner/groups"
private const val ROUTE_INVITE = "owner/invite"
private const val ROUTE_TEAMS = "owner/teams"
private const val ROUTE_TEAM = "owner/team/{id}"

private const val ROUTE_QUICK_REPLIES = "quickreplies"
private const val ROUTE_MY_REVIEWS = "reviews/mine"
private const val ROUTE_LINK = "link"
private const val ROUTE_SUBSCRIPTION = "subscription"

/**
 * Signed-in home for the account: admins go to admin, otherwise an account
 * waiting on approval or a subscription lands on its gate, else main.
 */
internal fun shellHomeRoute(store: Store): String {
    // Checks run in priority order. An admin flag on either the account or the user wins.
    // Otherwise a staff account needing both approval and a subscription gets the approval gate. A
    // null account with a non-admin user falls through to main.
    val account = store.account
    if (account?.isAdmin == true || store.user?.isAdmin == true) return ROUTE_ADMIN
    if (account != null) {
        // Approval before subscription.
        if (account.needsApproval) return ROUTE_GATE_APPROVAL
        if (account.needsSubscription) return ROUTE_GATE_SUBSCRIPTION
    }
    return ROUTE_MAIN
}

/** True when either the account or the user is an admin. */
internal fun shellIsAdmin(store: Store): Boolean {
    val account = store.account
    return account?.isAdmin == true || store.user?.isAdmin == true
}

/** First screen for a fresh launch or cold start with a saved session. */
private fun appStartRoute(store: Store): String = when {
    // Has a side effect: reaching this branch writes onboardingDone to the store, so a later
    // sign-out lands on login rather than onboarding.
    store.isLoggedIn -> {
        // A signed-in session counts as having finished onboarding.
        if (!store.onboardingDone) store.onboardingDone = true
        shellHomeRoute(store)
    }
    store.onboardingDone -> ROUTE_LOGIN
    else -> ROUTE_ONBOARDING
}

/**
 * Exact comparison. Both gate routes have no arguments, so destination.route equals the constant.
 */
private fun shellIsGateRoute(route: String?): Boolean =
    route == ROUTE_GATE_APPROVAL || route == ROUTE_GATE_SUBSCRIPTION

/**
 * The prefix check covers every admin sub-screen, such as "admin/business/{id}", in addition to
 * the admin home.
 */
internal fun shellIsAdminRoute(route: String?): Boolean =
    route == ROUTE_ADMIN || route?.startsWith("admin/") == true

/**
 * ROUTE_JOIN is the full pattern with its query part, which is what destination.route holds for
 * the join screen.
 */
internal fun shellIsSignInRoute(route: String): Boolean =
    route == ROUTE_LOGIN || route == ROUTE_ONBOARDING || route == ROUTE_JOIN

/**
 * Popping up to the graph id inclusively empties the whole back stack, so the new route becomes
 * the only entry and back leaves the app.
 */
internal fun shellReplaceAll(controller: NavHostController, route: String) {
    controller.navigate(route) {
        popUpTo(controller.graph.id) { inclusive = true }
        launchSingleTop = true
    }
}

/**
 * Moves a signed-in shell to the account's home when the current screen no
 * longer fits it. Returns the gate route that was left, if any.
 */
private fun shellSyncRoute(controller: NavHostController, store: Store): String? {
    // Does nothing when signed out, when there is no current entry, or on the sign-in screens, so
    // that sign-in flows finish on their own.
    if (!store.isLoggedIn) return null
    val current = controller.currentBackStackEntry?.destination?.route ?: return null
    if (shellIsSignInRoute(current)) return null
    val target = shellHomeRoute(store)
    if (current == target) return null
    // Trace: a staff user on "owner/settings" whose account now needs approval gets target
    // approval; the current route is not an admin route, so the stack is replaced. If the target
    // is main and the current route is the approval gate, the stack is also replaced and the gate
    // route is returned. If the target is admin and the current route is a thread, nothing moves.
    val currentIsGate = shellIsGateRoute(current)
    val replace = when (target) {
        // A gate target does not pull the user away from admin screens. The admin target only
        // replaces main or a gate, and the main target only replaces a gate or the admin home.
        ROUTE_GATE_APPROVAL, ROUTE_GATE_SUBSCRIPTION -> !shellIsAdminRoute(current)
        ROUTE_ADMIN -> current == ROUTE_MAIN || currentIsGate
        else -> currentIsGate || current == ROUTE_ADMIN
    }
    if (!replace) return null
    shellReplaceAll(controller, target)
    // Only a gate that was actually left is reported, so the caller can announce that it was
    // cleared.
    return if (currentIsGate) current else null
}

/** Writes a gate code onto the stored staff account when it differs. */
internal fun shellAdoptGate(store: Store, code: String) {
    // Only a stored account whose role is "staff" is rewritten. The same code is a no-op. Missing
    // or malformed JSON is swallowed, which leaves the store as it was.
    try {
        val raw = store.accountJson ?: return
        val json = JSONObject(raw)
        if (json.str("role") != "staff") return
        if (json.str("gate") == code) return
        json.put("gate", code)
        store.setAccount(json)
    } catch (_: Exception) {}
}

/** Http(s) VIEW link whose path starts with /join/. */
private fun isJoinLink(intent: Intent): Boolean = try {
    val data = intent.data
    data != null && intent.action == Intent.ACTION_VIEW &&
        (data.scheme == "https" || data.scheme == "http") &&
        data.path.orEmpty().startsWith("/join/")
} catch (_: Exception) { false }

// Navigation

internal fun goToLogin(controller: NavHostController) {
    // Same clearing behaviour as shellReplaceAll: login becomes the only entry on the stack.
    controller.navigate(ROUTE_LOGIN) {
        popUpTo(controller.graph.id) { inclusive = true }
        launchSingleTop = true
    }
}

/** Single-top navigation. */
internal fun go(controller: NavHostController, route: String) {
    // Navigating to the screen already on top reuses that entry instead of stacking a duplicate,
    // for example on a double tap.
    controller.navigate(route) { launchSingleTop = true }
}

/** True when the TOP route is already the same screen for another target. */
private fun shellTopIsOtherChat(controller: NavHostController, route: String, id: Long): Boolean {
    // A missing id argument counts as 0. Example: the top is "thread/7" and id is 9, so this
    // returns true; the top is "thread/9", so it returns false.
    val entry = controller.currentBackStackEntry ?: return false
    if (entry.destination.route != route) return false
    return (entry.arguments?.getLong("id", 0L) ?: 0L) != id
}

/**
 * Opens a direct chat. When another chat is on top it is replaced instead of
 * stacked; without a message target the same chat is reused single-top.
 */
internal fun openDirectChat(controller: NavHostController, id: Long, msg: Long) {
    // Ids of 0 or less are ignored. Trace: the top is thread 7 and thread 9 is opened with no
    // message, so thread 7 is popped and thread 9 is pushed. The top is thread 9 and it is opened
    // with msg 42, so a new entry is stacked without single-top and the thread opens at that
    // message.
    if (id <= 0L) return
    val popThread = shellTopIsOtherChat(controller, ROUTE_THREAD, id)
    if (msg > 0L) {
        controller.navigate("thread/$id?msg=$msg") {
            // popUpTo with the pattern pops back to the most recent thread entry and removes it
            // too, so chats never pile up on top of each other.
            if (popThread) popUpTo(ROUTE_THREAD) { inclusive = true }
        }
    } else {
        controller.navigate("thread/$id") {
            when {
                popThread -> popUpTo(ROUTE_THREAD) { inclusive = true }
                else -> launchSingleTop = true
            }
        }
    }
}

/** Group detail: same entry reuse rules as direct opening. */
private fun openGroupChat(controller: NavHostController, id: Long, msg: Long) {
    // Ids of 0 or less are ignored. When both cases hold, the creator check runs first in the when
    // below, so the group creator is removed instead of another group.
    if (id <= 0L) return
    // Opening a group from the group creator replaces the creator.
    val fromCreate = controller.currentBackStackEntry
        ?.destination?.route == ROUTE_GROUP_NEW
    val popGroup = shellTopIsOtherChat(controller, ROUTE_GROUP, id)
    val target = if (msg > 0L) "group/$id?msg=$msg" else "group/$id"
    controller.navigate(target) {
        when {
            fromCreate -> popUpTo(ROUTE_GROUP_NEW) { inclusive = true }
            popGroup -> popUpTo(ROUTE_GROUP) { inclusive = true }
        }
        // Single-top applies only to a plain open of a group that is not replacing another one. A
        // message target always gets its own entry.
        if (msg <= 0L && !popGroup) launchSingleTop = true
    }
}

/** Starred entry for a conversation; anything else opens the full list. */
private fun shellStarredRoute(kind: String?, chatId: Long): String =
    if ((kind == "direct" || kind == "group") && chatId > 0L) {
        "starred?kind=$kind&id=$chatId"
    } else {
        "starred"
    }

/** Long nav argument, falling back to [missing] when there are no arguments. */
internal fun NavBackStackEntry.longArg(key: String, missing: Long = 0L): Long =
    arguments?.getLong(key, missing) ?: missing

/** String nav argument; blank becomes null. */
internal fun NavBackStackEntry.stringArg(key: String): String? =
    arguments?.getString(key)?.takeIf { it.isNotBlank() }

/**
 * Read a numeric deep-link extra: prefer the native long extra, then fall
 * back to a string representation.
 */
private fun longExtra(intent: Intent, key: String): Long {
    // A native value of 0 or less falls through to the string extra, so " 15 " gives 15. A missing
    // or non-numeric string gives 0, which callers treat as absent.
    val native = intent.getLongExtra(key, 0L)
    if (native > 0L) return native
    return intent.getStringExtra(key)?.trim()?.toLongOrNull() ?: 0L
}

/** The `tab` query parameter of the launch link. */
private fun linkTab(intent: Intent): String? = try {
    // Uri.getQueryParameter throws on opaque URIs such as "mailto:", so the exception is turned
    // into null.
    intent.data?.getQueryParameter("tab")
} catch (_: Exception) { null }

// Transitions

private fun shellSlide(rtl: Boolean, width: Int): Int = (if (rtl) -1 else 1) * (width / 16)

/**
 * When AqMotion.reduced is set, only the fade stays and the horizontal slide is dropped.
 */
private fun shellEnter(rtl: Boolean): EnterTransition =
    fadeIn(tween(AqMotion.BASE, easing = AqMotion.emphasized)) +
        if (AqMotion.reduced) EnterTransition.None else
            slideInHorizontally(tween(AqMotion.BASE, easing = AqMotion.emphasized)) { w -> shellSlide(rtl, w) }

private fun shellExit(): ExitTransition =
    fadeOut(tween(AqMotion.FAST, easing = AqMotion.Exit))

private fun shellPopEnter(): EnterTransition =
    fadeIn(tween(AqMotion.BASE, easing = AqMotion.standard))

/**
 * The popped screen fades out and slides toward the same signed offset as shellEnter, unless
 * reduced motion turns the slide off.
 */
private fun shellPopExit(rtl: Boolean): ExitTransition =
    fadeOut(tween(AqMotion.FAST, easing = AqMotion.Exit)) +
        if (AqMotion.reduced) ExitTransition.None else
            slideOutHorizontally(tween(AqMotion.FAST, easing = AqMotion.Exit)) { w -> shellSlide(rtl, w) }

/** Follow-up work once the profile is loaded; failures other than cancellation are ignored. */
internal suspend fun shellAfterProfile(app: App) {
    // Cancellation is rethrown so that cancelling the caller's coroutine still stops this work.
    // Any other failure of the migration is dropped.
    try {
        migrateLocalMutes(app)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {}
}

/** Marks the group as open while composed and clears its notifications. */
@Composable
internal fun ShellGroupOpenEffect(groupId: Long) {
    val context = LocalContext.current
    // Keyed on groupId, so a new id disposes the old registration before setting the new one. Ids
    // of 0 or less register nothing.
    DisposableEffect(groupId) {
        val app = context.getApp()
        if (groupId > 0L) {
            app.openGroupId = groupId
            Notifier.cancelGroup(context, groupId)
        }
        onDispose {
            // The id is cleared only while it still holds this group, so an id set by another
            // screen since then survives this screen leaving.
            if (groupId > 0L && app.openGroupId == groupId) app.openGroupId = 0L
        }
    }
}

/**
 * Root of the app: one NavHost for every screen, with the lock screen in
 * place of it while locked and the cold-start splash above it.
 */
@Composable
fun AppRoot(intent: Intent?, onIntentHandled: () -> Unit) {
    // State created below is shared by the effects, the callback bundles and the NavHost screens,
    // so the callbacks mutate the same holders that the effects watch.
    val context = LocalContext.current
    val app = context.getApp()
    val controller = rememberNavController()
    // The update view model is shared with the login, main and admin screens and with
    // UpdateDialog, so update state stays in one place.
    val updater: UpdateViewModel = viewModel()
    // The main screen's selected tab, hoisted so deep links can switch it.
    val mainTab = rememberSaveable { mutableStateOf("home") }
    // Whether the last sign-out came from an expired session.
    val forcedLogout = rememberSaveable { mutableStateOf(false) }
    // Requests a jump to Login once the NavHost is ready.
    val forceLogin = remember { mutableStateOf(false) }
    // True once the NavHost below is composed; everything that navigates
    // waits for it. Reset when the NavHost leaves.
    val navReady = remember { mutableStateOf(false) }
    // First screen, chosen once for this root and saved.
    val start = rememberSaveable { appStartRoute(app.store) }
    // The splash shows only for the first root of the process.
    val splash = remember {
        // Flipped inside remember, so a recomposition of this root never re-reads it, and any
        // later root in the same process starts with no splash.
        val first = !ShellBoot.shown
        ShellBoot.shown = true
        mutableStateOf(first)
    }
    // The alpha eases to 0 once splash turns false. The overlay at the end stays until the alpha
    // is nearly 0.
    val splashAlpha by animateFloatAsState(
        if (splash.value) 1f else 0f, tween(AqMotion.BASE, easing = AqMotion.standard), label = "shellSplash",
    )
    val snackbarHost = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Snackbars launch in this root's scope, so a pending message is dropped if the root leaves
    // composition.
    val notice: (String) -> Unit = remember(scope) {
        { text -> scope.launch { snackbarHost.showSnackbar(text) } }
    }
    val signOutAll: () -> Unit = remember(app, updater, mainTab, forcedLogout) {
        {
            // Runs on appScope rather than the composition scope, so sign-out carries on even if
            // the lock screen or this root goes away meanwhile.
            app.appScope.launch { signOutNow(app, updater, mainTab, forcedLogout, forceLogin) }
        }
    }
    // App lock + screenshot protection.
    val locked = SecurityState.locked
    val blockScreenshots = SecurityState.blockScreenshots
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // Runs after every successful recomposition, so a change to blockScreenshots is applied to the
    // window on the next frame. No activity means no change.
    SideEffect {
        val activity = SecurityState.findActivity(context)
        if (activity != null) SecurityState.applyScreenshotFlag(activity, blockScreenshots)
    }

    // Keep the splash up for a minimum time.
    LaunchedEffect(Unit) {
        if (splash.value) {
            // The splash stays for at least 650 ms and then fades out over AqMotion.BASE.
            delay(650)
            splash.value = false
        }
    }

    LaunchedEffect(Unit) {
        // Collects for the root's whole lifetime and hands each expiry to LoggedOutCollector,
        // which receives the same state holders as sign-out.
        app.sessionExpired.collect(LoggedOutCollector(app, updater, mainTab, forcedLogout, forceLogin))
    }

    // Pending force-logout: go to Login once the NavHost is ready.
    LaunchedEffect(forceLogin.value, navReady.value) {
        // Keyed on both values. A request made while locked waits until the NavHost is back, and
        // resetting the flag first makes it fire only once.
        if (forceLogin.value && navReady.value) {
            forceLogin.value = false
            goToLogin(controller)
        }
    }

    // Signed-in launch: refresh the session, re-register the push token and,
    // for non-admins, check for updates quietly.
    LaunchedEffect(Unit) {
        // Only a session present when this root first composes triggers the refresh, the token
        // registration and the update check.
        if (app.store.isLoggedIn) {
            val isAdmin = shellIsAdmin(app.store)
            // Launched on appScope so the profile refresh and the migration keep running if this
            // root leaves composition.
            app.appScope.launch { loadProfileThenRoute(app) }
            Push.registerCurrentToken(context)
            if (!isAdmin) {
                updater.check(true)
            }
        }
    }

    // Moves the shell to the account's home and tells the user when a gate
    // was cleared.
    val syncAccountRoute: () -> Unit = remember(controller, app, notice, mainTab) {
        {
            // Returns after the stack is synced. A cleared gate also resets the main tab to home
            // and shows a snackbar; any other result is silent.
            val arrived = shellSyncRoute(controller, app.store)
            when (arrived) {
                ROUTE_GATE_SUBSCRIPTION -> {
                    mainTab.value = "home"
                    notice("Subscription active. You can chat again.")
                }
                ROUTE_GATE_APPROVAL -> {
                    mainTab.value = "home"
                    // A blank business name counts as missing and falls back to the generic
                    // welcome.
                    val name = app.store.account?.business?.name?.takeIf { it.isNotBlank() }
                    notice(
                        if (name != null) "You're approved. Welcome to $name."
                        else "You're approved. Welcome to the team.",
                    )
                }
            }
        }
    }

    // Follow every stored-account change.
    LaunchedEffect(navReady.value) {
        // The effect restarts whenever navReady changes, so a false value cancels the previous
        // collection and a true value starts a new one.
        if (!navReady.value) return@LaunchedEffect
        app.store.accountFlow.collect { syncAccountRoute() }
    }

    // Gate advances reported by the server.
    LaunchedEffect(navReady.value) {
        if (!navReady.value) return@LaunchedEffect
        // The code is written before shellSyncRoute reads the store. This path shows no snackbar,
        // unlike syncAccountRoute.
        app.gateEvents.collect { code ->
            // The gate code is stored first, so the route sync below sees the new gate.
            shellAdoptGate(app.store, code)
            shellSyncRoute(controller, app.store)
        }
    }

    // Lets the update checker react to realtime events.
    LaunchedEffect(Unit) {
        // Runs for the whole root lifetime, independent of navReady, because it only feeds the
        // update view model.
        app.realtime.events.collect { event ->
            updater.onRealtimeEvent(event)
        }
    }

    // Remembered per controller so screens get stable callbacks. Chat helpers check ids
    // themselves, and the group sub-screens here skip ids of 0 or less.
    val nav = remember(controller) {
        ChatNav(
            back = { controller.popBackStack() },
            openDirect = { id, msg -> openDirectChat(controller, id, msg) },
            openGroup = { id, msg -> openGroupChat(controller, id, msg) },
            openGroupInfo = { id ->
                if (id > 0L) go(controller, "group/$id/info")
            },
            openGroupEdit = { id ->
                if (id > 0L) go(controller, "group/$id/edit")
            },
            openGroupPrivacy = { id ->
                if (id > 0L) go(controller, "group/$id/privacy")
            },
            openGroupInvite = { id ->
                if (id > 0L) go(controller, "group/$id/invite")
            },
            openGroupRequests = { id ->
                if (id > 0L) go(controller, "group/$id/requests")
            },
            openGroupAddMembers = { id ->
                if (id > 0L) go(controller, "group/$id/add")
            },
            openMedia = { kind, id ->
                if ((kind == "direct" || kind == "group") && id > 0L) {
                    // Only "direct" or "group" with a positive id opens the gallery. Any other
                    // kind does nothing.
                    go(controller, "media/$kind/$id")
                }
            },
            openStarred = { kind, id -> go(controller, shellStarredRoute(kind, id)) },
            openSearch = { go(controller, "search") },
            openNewGroup = { go(controller, "group/new") },
            openCustomers = { go(controller, "customers") },
            openLabels = { go(controller, "labels") },
            openUrl = { url ->
                if (url.isNotBlank()) ShellIntents.openUrl(context, url)
            },
            openCall = { peerId, kind -> CallActivity.startOutgoing(context, peerId, kind) },
        )
    }

    // Watches realtime for incoming calls.
    LaunchedEffect(Unit) { CallNotifier.watchRealtime(app, app.appScope) }
    // Rechecks for an active call on every start.
    LifecycleEventEffect(Lifecycle.Event.ON_START) { CallNotifier.checkActive(app) }

    // Launch intent (join link or notification tap) → route.
    LaunchedEffect(intent, navReady.value) {
        // Keyed on the intent and navReady, so a newly delivered intent runs again. Every path
        // that reaches the end calls onIntentHandled.
        val launchIntent = intent ?: return@LaunchedEffect
        if (!navReady.value) return@LaunchedEffect // re-runs once the NavHost is registered
        // A join link never routes a signed-in user; it only shows a notice. When signed out, a
        // parsed code goes into the query, else plain "join".
        if (isJoinLink(launchIntent)) {
            if (app.store.isLoggedIn) {
                notice("You are already signed in.")
            } else {
                val code = joinBizCode(launchIntent.data?.toString())
                controller.navigate(if (code != null) "join?code=$code" else "join") {
                    launchSingleTop = true
                }
            }
            onIntentHandled()
            return@LaunchedEffect
        }
        val pushType = launchIntent.getStringExtra("type")
        // Accounts waiting on approval or a subscription skip the deep links below.
        val gated = app.store.account?.let { it.needsApproval || it.needsSubscription } == true
        // Admins skip every deep link below, and so does a signed-out user whose type is not a
        // join link; both only reach onIntentHandled at the end.
        if (!app.store.isLoggedIn || !shellIsAdmin(app.store)) {
            // Types in V3_TYPES are handled even for gated accounts, because this check comes
            // before the gated branch.
            if (app.store.isLoggedIn && pushType != null && pushType in Notifier.V3_TYPES) {
                val isOwnerV3 = app.store.user?.isOwner == true
                when (pushType) {
                    "subscription_request", "staff_join_request" -> if (isOwnerV3) {
                        // Owners open the Requests list on the matching tab.
                        mainTab.value = "staff"
                        // Pops everything above main while keeping main. If main is not on the
                        // stack, nothing is popped and the requests screen is pushed on the
                        // current stack.
                        controller.popBackStack(ROUTE_MAIN, false)
                        go(
                            controller,
                            if (pushType == "subscription_request") "owner/requests?tab=subscription"
                            else "owner/requests?tab=join",
                        )
                    }
                    "staff_rejected" -> { onIntentHandled(); return@LaunchedEffect }
                    "staff_approved" -> {
                        // An approval resyncs the route from the stored account and runs the
                        // post-profile work on appScope, so it outlives this effect.
                        syncAccountRoute()
                        app.appScope.launch { shellAfterProfile(app) }
                        onIntentHandled()
                        return@LaunchedEffect
                    }
                    else -> {
                        // Staff are sent to the subscription page unless already on it or on a gate.
                        if (!isOwnerV3) {
                            // Staff are not sent anywhere while on either subscription screen or
                            // any gate, so a gate is never covered by the subscription page.
                            val current = controller.currentBackStackEntry?.destination?.route
                            if (current != ROUTE_GATE_SUBSCRIPTION && current != ROUTE_SUBSCRIPTION &&
                                !shellIsGateRoute(current)
                            ) {
                                go(controller, ROUTE_SUBSCRIPTION)
                            }
                        }
                        onIntentHandled()
                        return@LaunchedEffect
                    }
                }
            } else if (app.store.isLoggedIn && !gated) {
                // Gated accounts fall through here with no navigation.
                val isOwnerV3 = app.store.user?.isOwner == true
                val convoId = longExtra(launchIntent, "conversation_id")
                val groupId = longExtra(launchIntent, "group_id")
                val reportId = longExtra(launchIntent, "report_id")
                // The tab comes from the open_tab extra first, then the link's query, then a plain
                // tab extra.
                val tab = launchIntent.getStringExtra("open_tab")
                    ?: linkTab(launchIntent)
                    ?: launchIntent.getStringExtra("tab")
                val type = launchIntent.getStringExtra("type")
                when {
                    // A group id only counts when there is no conversation id. A join-request type
                    // opens the group's request list instead of the chat.
                    groupId > 0L && convoId <= 0L -> {
                        mainTab.value = "chats"
                        controller.popBackStack(ROUTE_MAIN, false)
                        if (type == "group_join_request") {
                            go(controller, "group/$groupId/requests")
                        } else openGroupChat(controller, groupId, 0L)
                    }
                    tab == "health" -> {
                        mainTab.value = "me"
                        controller.popBackStack(ROUTE_MAIN, false)
                        go(controller, ROUTE_HEALTH)
                    }
                    // Report links apply to owners only. A positive report id opens that report,
                    // otherwise the list.
                    type == "report" && isOwnerV3 && convoId <= 0L -> {
                        mainTab.value = "overview"
                        controller.popBackStack(ROUTE_MAIN, false)
                        go(controller, if (reportId > 0L) "owner/report/$reportId" else ROUTE_REPORTS)
                    }
                    // Owners see the reviews for all staff, through the -1 staffId default; staff
                    // see their own reviews.
                    type == "review" && convoId <= 0L -> {
                        controller.popBackStack(ROUTE_MAIN, false)
                        if (isOwnerV3) {
                            mainTab.value = "overview"
                            go(controller, "owner/reviews")
                        } else {
                            mainTab.value = "home"
                            go(controller, "reviews/mine")
                        }
                    }
                    else -> {
                        // Only a known tab may drive navigation.
                        val safeTab = tab?.takeIf { t -> isKnownTab(t) }
                        // Trace: type "update" with no tab and no conversation gives "updates". A
                        // known tab "me" gives "me" and pops to main. A conversation id of 5 with
                        // an unknown tab gives null, and the chat branch below sets "chats".
                        val nextTab = if (safeTab == null && convoId <= 0L) {
                            val fallback = if (type == "update") "updates" else null
                            if (type == "announcement" || type == "broadcast") "home" else fallback
                        } else safeTab
                        if (nextTab != null) {
                            mainTab.value = nextTab
                            // With a conversation to open, the stack is not popped, so the chat
                            // opens above the current screen, and openDirectChat may replace
                            // another thread there.
                            if (convoId <= 0L) controller.popBackStack(ROUTE_MAIN, false)
                        }
                        if (convoId > 0L) {
                            mainTab.value = "chats"
                            openDirectChat(controller, convoId, 0L)
                        }
                    }
                }
            }
        }
        // Every branch that did not return early, including the ignored ones, marks the intent
        // handled here.
        onIntentHandled()
    }

    Box(Modifier.fillMaxSize()) {
        // While locked the NavHost leaves composition, which turns navReady false, so navigation
        // effects pause until unlock.
        if (locked) {
            LockScreen({ SecurityState.locked = false }, signOutAll)
        } else {
            // Remembered per controller. signedOut does not navigate itself; it sets forceLogin,
            // which the effect above acts on once the NavHost is ready.
            val shellActions = remember(controller) {
                ShellActions(
                    openChat = { id -> openDirectChat(controller, id, 0L) },
                    signedOut = {
                        updater.reset()
                        mainTab.value = "home"
                        forcedLogout.value = false
                        forceLogin.value = true
                    },
                    openCustomers = { go(controller, "customers") },
                    openQuickReplies = { go(controller, "quickreplies") },
                    openHealth = { go(controller, ROUTE_HEALTH) },
                    newBroadcast = { go(controller, "broadcast/new") },
                    openGroups = { go(controller, "labels") },
                    openAppearance = { go(controller, ROUTE_APPEARANCE) },
                    openSecurity = { go(controller, ROUTE_SECURITY) },
                    openSlug = { go(controller, ROUTE_SLUG) },
                    openMyReviews = { go(controller, ROUTE_MY_REVIEWS) },
                    openLink = {
                        if (app.store.user?.isOwner == true) go(controller, ROUTE_LINK)
                        else mainTab.value = "link"
                    },
                    openReports = { go(controller, ROUTE_REPORTS) },
                    openOwnerReviews = { go(controller, "owner/reviews") },
                    openTeams = { go(controller, ROUTE_TEAMS) },
                    openOwnerSettings = { go(controller, ROUTE_SETTINGS) },
                    openReleases = {},
                    invite = { go(controller, ROUTE_INVITE) },
                    openStaffDetail = { id -> go(controller, "owner/staff/$id") },
                    createStaff = { go(controller, ROUTE_STAFF_NEW) },
                    openStarred = { go(controller, shellStarredRoute(null, 0L)) },
                    openLabels = { go(controller, ROUTE_LABELS) },
                    openOwnerGroups = { go(controller, ROUTE_OWNER_GROUPS) },
                    openSearch = { go(controller, ROUTE_SEARCH) },
                    openRequests = { tabKey ->
                        go(controller, if (tabKey == "subscription") "owner/requests?tab=subscription" else "owner/requests?tab=join")
                    },
                    openSubscriptionSettings = { go(controller, ROUTE_OWNER_SUBSCRIPTION) },
                    openJoinLink = { go(controller, ROUTE_OWNER_JOIN_LINK) },
                    openMySubscription = { go(controller, ROUTE_SUBSCRIPTION) },
                    // No language screen in the app: the phone's per-app language page (Android
                    // 13+), else the app's details page.
                    openLanguage = {
                        val perApp = Intent(Settings.ACTION_APP_LOCALE_SETTINGS, Uri.parse("package:${context.packageName}"))
                        if (Build.VERSION.SDK_INT < 33 || runCatching { context.startActivity(perApp) }.isFailure) {
                            // Short-circuiting means the per-app page is only tried on API 33 or
                            // newer. A failed start, for example when no activity handles it,
                            // falls back to the app details page.
                            NotifFix.appDetails(context)
                        }
                    },
                )
            }

            // Business ids of 0 or less are ignored, as in ChatNav.
            val adminNav = remember(controller) {
                AdminNav(
                    openBusiness = { id ->
                        if (id > 0L) go(controller, "admin/business/$id")
                    },
                    createBusiness = { go(controller, ROUTE_ADMIN_BUSINESS_NEW) },
                    openReleases = { go(controller, ROUTE_ADMIN_RELEASES) },
                    openDefaults = { go(controller, ROUTE_ADMIN_DEFAULTS) },
                    openAnnouncements = { go(controller, ROUTE_ADMIN_ANNOUNCEMENTS) },
                    openAppearance = { go(controller, ROUTE_APPEARANCE) },
                    back = { controller.popBackStack() },
                )
            }

            Box(Modifier.fillMaxSize()) {
                // start is saved with rememberSaveable, so a recreated activity keeps the same
                // start destination even if the store changed in between.
                NavHost(
                    navController = controller,
                    startDestination = start,
                    enterTransition = { shellEnter(rtl) },
                    exitTransition = { shellExit() },
                    popEnterTransition = { shellPopEnter() },
                    popExitTransition = { shellPopExit(rtl) },
                ) {
                    composable(ROUTE_ONBOARDING) { appRootOnboardingRoute(controller, it) }
                    composable(ROUTE_LOGIN) {
                        AppRootLoginRoute(
                            tab = mainTab,
                            loginExpired = forcedLogout,
                            app = app,
                            updateVm = updater,
                            nav = controller,
                        )
                    }
                    // The code is nullable with a null default, so plain "join" and "join?code=X"
                    // both reach this screen.
                    composable(
                        ROUTE_JOIN,
                        arguments = listOf(
                            navArgument("code") {
                                type = NavType.StringType
                                nullable = true
                                defaultValue = null
                            },
                        ),
                    ) { entry -> JoinBizRoute(controller, mainTab, forcedLogout, app)(this, entry) }
                    composable(ROUTE_GATE_APPROVAL) {
                        GateApprovalRoute(
                            syncAccountRoute = syncAccountRoute,
                            signOutNow = signOutAll,
                        )(this, it)
                    }
                    // The gate version gets no controller, while the in-app subscription screen
                    // below is given one.
                    composable(ROUTE_GATE_SUBSCRIPTION) {
                        SubscribeRoute(
                            signOutNow = signOutAll,
                        )(this, it)
                    }
                    composable(ROUTE_SUBSCRIPTION) {
                        SubscribeRoute(
                            nav = controller,
                            signOutNow = signOutAll,
                        )(this, it)
                    }
                    composable(ROUTE_ADMIN) { AdminRoute(adminNav, signOutAll)(it) }
                    composable(ROUTE_ADMIN_BUSINESS_NEW) { AdminBusinessCreateRoute(controller)(it) }
                    composable(
                        ROUTE_ADMIN_BUSINESS,
                        arguments = listOf(navArgument("id") { type = NavType.LongType }),
                    ) { entry -> appRootAdminBusinessRoute(controller, entry) }
                    composable(ROUTE_ADMIN_RELEASES) { appRootAdminReleasesRoute(controller, it) }
                    composable(ROUTE_ADMIN_DEFAULTS) { appRootAdminDefaultsRoute(controller, it) }
                    composable(ROUTE_ADMIN_ANNOUNCEMENTS) { appRootAdminAnnouncementsRoute(controller, it) }
                    // mainTab is passed in so deep links that change it switch the visible tab of
                    // this screen.
                    composable(ROUTE_MAIN) { appRootMainRoute(mainTab, updater, shellActions, nav, it) }
                    // msg defaults to 0, so "thread/5" opens with no message target, matching the
                    // msg > 0 checks in openDirectChat.
                    composable(
                        ROUTE_THREAD,
                        arguments = listOf(
                            navArgument("id") { type = NavType.LongType },
                            navArgument("msg") {
                                type = NavType.LongType
                                defaultValue = 0L
                            },
                        ),
                    ) { entry -> appRootThreadRoute(nav, entry) }
                    // Same argument scheme as the direct thread, so openGroupChat can build either
                    // "group/id" or "group/id?msg=m".
                    composable(
                        ROUTE_GROUP,
                        arguments = listOf(
                            navArgument("id") { type = NavType.LongType },
                            navArgument("msg") {
                                type = NavType.LongType
                                defaultValue = 0L
                            },
                        ),
                    ) { entry -> AppRootGroupThreadRoute(entry, nav) }
                    composable(
                        ROUTE_GROUP_INFO,
                        arguments = listOf(navArgument("id") { type = NavType.LongType }),
                    ) { entry -> AppRootGroupInfoRoute(entry, nav) }
                    composable(
                        ROUTE_GROUP_EDIT,
                        arguments = listOf(navArgument("id") { type = NavType.LongType }),
                    ) { entry -> AppRootGroupEditRoute(entry, controller) }
                    composable(
                        ROUTE_GROUP_PRIVACY,
                        arguments = listOf(navArgument("id") { type = NavType.LongType }),
                    ) { entry -> AppRootGroupPrivacyRoute(entry, controller) }
                    composable(
                        ROUTE_GROUP_INVITE,
                        arguments = listOf(navArgument("id") { type = NavType.LongType }),
                    ) { entry -> AppRootGroupInviteRoute(entry, nav) }
                    composable(
                        ROUTE_GROUP_REQUESTS,
                        arguments = listOf(navArgument("id") { type = NavType.LongType }),
                    ) { entry -> AppRootGroupRequestsRoute(entry, controller) }
                    composable(
                        ROUTE_GROUP_ADD,
                        arguments = listOf(navArgument("id") { type = NavType.LongType }),
                    ) { entry -> AppRootGroupAddMembersRoute(entry, controller) }
                    composable(ROUTE_GROUP_NEW) { AppRootNewGroupRoute(nav) }
                    composable(
                        ROUTE_MEDIA,
                        arguments = listOf(
                            navArgument("kind") { type = NavType.StringType },
                            navArgument("id") { type = NavType.LongType },
                        ),
                    ) { entry -> GalleryRoute(nav)(this, entry) }
                    // Both arguments are optional, so plain "starred" from shellStarredRoute opens
                    // the full list with kind null and id 0.
                    composable(
                        ROUTE_STARRED,
                        arguments = listOf(
                            navArgument("kind") {
                                type = NavType.StringType
                                nullable = true
                                defaultValue = null
                            },
                            navArgument("id") {
                                type = NavType.LongType
                                defaultValue = 0L
                            },
                        ),
                    ) { entry -> StarredRoute(nav)(this, entry) }
                    composable(ROUTE_SEARCH) { SearchRoute(nav)(this, it) }
                    composable(ROUTE_LABELS) { LabelsRoute(controller)(this, it) }
                    composable(
                        ROUTE_LABEL,
                        arguments = listOf(navArgument("id") { type = NavType.LongType }),
                    ) { entry -> LabelDetailRoute(controller)(this, entry) }
                    composable(ROUTE_CUSTOMERS) { CustomersRoute(controller)(this, it) }
                    composable(ROUTE_QUICK_REPLIES) { QuickRepliesRoute(controller)(this, it) }
                    // newBroadcast navigates to plain "broadcast/new", which leaves groupId at -1.
                    composable(
                        ROUTE_COMPOSE,
                        arguments = listOf(
                            navArgument("groupId") {
                                type = NavType.LongType
                                defaultValue = -1L
                            },
                        ),
                    ) { entry -> BroadcastComposeRoute(controller)(this, entry) }
                    composable(ROUTE_HEALTH) { NotifHealthRoute(controller)(this, it) }
                    composable(ROUTE_APPEARANCE) { AppearanceRoute(controller)(this, it) }
                    composable(ROUTE_SECURITY) { SecuritySettingsRoute(controller)(this, it) }
                    composable(ROUTE_SLUG) { SlugRoute(controller)(this, it) }
                    composable(ROUTE_MY_REVIEWS) { MyReviewsRoute(controller)(this, it) }
                    composable(ROUTE_LINK) { LinkRoute(controller)(this, it) }
                    composable(ROUTE_OWNER_GROUPS) { OwnerGroupsRoute(nav)(this, it) }
                    composable(ROUTE_REPORTS) { ReportsRoute(controller, nav)(this, it) }
                    composable(
                        ROUTE_REPORT,
                        arguments = listOf(navArgument("id") { type = NavType.LongType }),
                    ) { entry -> ReportDetailRoute(controller, nav)(this, entry) }
                    composable(
                        ROUTE_OWNER_REVIEWS,
                        arguments = listOf(
                            navArgument("staffId") {
                                type = NavType.LongType
                                defaultValue = -1L
                            },
                        ),
                    ) { entry -> OwnerReviewsRoute(controller)(this, entry) }
                    composable(
                        ROUTE_STAFF,
                        arguments = listOf(navArgument("id") { type = NavType.LongType }),
                    ) { entry -> StaffDetailRoute(controller)(this, entry) }
                    composable(ROUTE_STAFF_NEW) { StaffCreateRoute(controller)(this, it) }
                    composable(ROUTE_SETTINGS) { OwnerSettingsRoute(controller)(this, it) }
                    composable(
                        ROUTE_OWNER_REQUESTS,
                        arguments = listOf(
                            navArgument("tab") {
                                type = NavType.StringType
                                defaultValue = "join"
                            },
                        ),
                    ) { entry -> OwnerRequestsRoute(controller)(this, entry) }
                    composable(ROUTE_OWNER_SUBSCRIPTION) { OwnerSubscriptionRoute(controller)(this, it) }
                    composable(ROUTE_OWNER_JOIN_LINK) { OwnerJoinLinkRoute(controller, context)(it) }
                    composable(ROUTE_TEAMS) { TeamsRoute(controller)(it) }
                    composable(
                        ROUTE_TEAM,
                        arguments = listOf(navArgument("id") { type = NavType.LongType }),
                    ) { entry -> TeamEditRoute(controller)(entry) }
                    composable(ROUTE_INVITE) { InviteStaffRoute(controller)(it) }
                }
                // Drawn after the NavHost inside the same Box, so the update dialog sits above
                // every screen.
                UpdateDialog(updater)
                // Lifted 76 dp above the navigation bar inset, so snackbars clear the bottom of
                // the screen.
                AqSnackbarHost(
                    snackbarHost,
                    Modifier
                        .align(Alignment.BottomCenter)
                        .windowInsetsPadding(WindowInsets.navigationBars)
                        .padding(bottom = 76.dp),
                )
                // The NavHost above has registered its graph once this runs.
                DisposableEffect(Unit) {
                    // Runs after the NavHost above has set its graph, which is why navigating
                    // effects key on this flag. Disposal when locked resets it.
                    navReady.value = true
                    onDispose { navReady.value = false }
                }
            }
        }
        // The overlay leaves composition once the fade drops the alpha to 0.01 or below. Until
        // then it covers both the lock screen and the NavHost.
        if (splashAlpha > 0.01f) {
            val source = remember { MutableInteractionSource() }
            // Swallows taps while the splash is visible.
            AqSplashScreen(
                Modifier
                    .graphicsLayer { alpha = splashAlpha }
                    .clickable(interactionSource = source, indication = null) {},
            )
        }
    }
}
