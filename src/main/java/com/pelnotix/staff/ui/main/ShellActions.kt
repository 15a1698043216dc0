package com.pelnotix.staff.ui.main

import androidx.compose.runtime.Stable

/** Navigation hooks the main shell exposes to its screens. */
@Stable
class ShellActions(
    val openChat: (Long) -> Unit,
    val signedOut: () -> Unit,
    val openCustomers: () -> Unit,
    val openQuickReplies: () -> Unit,
    val openHealth: () -> Unit,
    val newBroadcast: () -> Unit,
    val openGroups: () -> Unit,
    val openAppearance: () -> Unit,
    val openSecurity: () -> Unit,
    val openSlug: () -> Unit,
    val openMyReviews: () -> Unit,
    val openLink: () -> Unit,
    val openReports: () -> Unit,
    val openOwnerReviews: () -> Unit,
    val openTeams: () -> Unit,
    val openOwnerSettings: () -> Unit,
    val openReleases: () -> Unit,
    val invite: () -> Unit,
    val openStaffDetail: (Long) -> Unit,
    val createStaff: () -> Unit,
    /** Global starred list. */
    val openStarred: () -> Unit = {},
    /** Workspace labels manager. */
    val openLabels: () -> Unit = {},
    /** Owner group management over all workspace groups. */
    val openOwnerGroups: () -> Unit = {},
    /** Global message search. */
    val openSearch: () -> Unit = {},
    /** Opens an access-request tray. */
    val openRequests: (String) -> Unit = { },
    /** Workspace subscription settings. */
    val openSubscriptionSettings: () -> Unit = {},
    /** Join-link screen. */
    val openJoinLink: () -> Unit = {},
    /** The caller's own subscription. */
    val openMySubscription: () -> Unit = {},
    /** The phone's language settings for this app. */
    val openLanguage: () -> Unit = {},
)
