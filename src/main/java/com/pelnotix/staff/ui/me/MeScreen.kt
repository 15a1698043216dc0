/*
 * Builds the Me tab of the staff app as one scrolling column, with dialogs layered above it and a
 * snackbar host pinned to the bottom. Data arrives from two sources: the view model's `user` flow,
 * which carries the profile, and the store's `accountFlow`, which carries the business,
 * subscription, requests and announcement. Device and store settings are read straight from
 * `app.store` and re-read whenever a resume counter changes. Most taps go to `ShellActions`
 * callbacks for navigation or to `MeViewModel` methods that take a completion lambda to close the
 * open dialog. Private helpers at the end check notification and battery status, build the
 * requests summary and draw the announcement card.
 */
package com.pelnotix.staff.ui.me

import android.content.Context
import android.os.PowerManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelnotix.staff.app
import com.pelnotix.staff.data.Api
import com.pelnotix.staff.data.Links
import com.pelnotix.staff.data.PlatformAnnouncement
import com.pelnotix.staff.media.Sounds
import com.pelnotix.staff.push.NotifCheck
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.common.VerifiedBadge
import com.pelnotix.staff.ui.main.ShellActions
import com.pelnotix.staff.ui.subscription.subscribeStatusTag
import com.pelnotix.staff.ui.subscription.subscribeStatusText
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqButton
import com.pelnotix.staff.ui.theme.AqButtonKind
import com.pelnotix.staff.ui.theme.AqButtonSize
import com.pelnotix.staff.ui.theme.AqDestructiveButton
import com.pelnotix.staff.ui.theme.AqGhostButton
import com.pelnotix.staff.ui.theme.AqHeroHeader
import com.pelnotix.staff.ui.theme.AqIconButton
import com.pelnotix.staff.ui.theme.AqIconTile
import com.pelnotix.staff.ui.theme.AqMetrics
import com.pelnotix.staff.ui.theme.AqNotice
import com.pelnotix.staff.ui.theme.AqSecondaryButton
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqSnackbarHost
import com.pelnotix.staff.ui.theme.AqSwitchRow
import com.pelnotix.staff.ui.theme.AqSpace
import com.pelnotix.staff.ui.theme.AqTag
import com.pelnotix.staff.ui.theme.AqTheme
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.theme.aqCard
import com.pelnotix.staff.util.ShellIntents
import kotlinx.coroutines.launch

/** Display labels for the message sound ids. */
internal val TONE_LABELS = mapOf(
    "chime" to "Chime",
    "pop" to "Pop",
    "drop" to "Drop",
    "ding" to "Ding",
)

// Appearance mode labels.
internal fun meModeLabel(mode: String) = when (mode) {
    "light" -> "Light"
    "dark" -> "Dark"
    else -> "Follows your phone"
}

// Wallpaper labels.
internal fun meWallpaperLabel(kind: String) = when (kind) {
    "plain" -> "Plain"
    "gradient" -> "Gradient"
    else -> "Doodle"
}

/**
 * Staff ▸ Me: profile and settings. A hero header with the title and the user's
 * identity, the announcement card, the quick-action tiles and the rating card,
 * then the business, work, owner tools, preferences, security, support and
 * about groups.
 *
 * The avatar photo picker lives here because it needs an Activity to launch
 * from. The dialogs render above the page and toasts land in the snackbar host
 * at the bottom.
 */
@Composable
fun MeScreen(
    actions: ShellActions,
    onCheckUpdates: () -> Unit,
    updateAvailable: Boolean,
    updateVersion: String?,
    // The notes shown in the What's new dialog.
    updateNotes: String?,
    // Open owner reports, shown as a badge on the Reports row.
    reportsOpen: Int,
    model: MeViewModel = viewModel(),
) {
    // `context.app` gives the application object, and its `store` is the settings store that the
    // rows below read from and the switches and pickers write back to.
    val context = LocalContext.current
    val app = context.app
    val store = app.store
    // Only the Copy diagnostics row uses the clipboard.
    val clipboard = LocalClipboardManager.current
    // A counter bumped on resume re-reads the states that can change in system
    // settings, so the rows update when the user comes back.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Snackbars are suspend calls, so this scope runs them from plain callbacks: a failed photo
    // launch, a finished diagnostics copy and a saved social-links dialog.
    val scope = rememberCoroutineScope()
    // A single host state serves both the view-model toast collector and the local callbacks, and
    // the `AqSnackbarHost` at the bottom of the Box displays it. Because it is remembered, queued
    // messages survive recomposition.
    val snackbar = remember { SnackbarHostState() }

    // `user` stays null until the profile loads, and that null selects the skeleton branch in the
    // hero header.
    val user by model.user.collectAsStateWithLifecycle()
    // Account info can be null, and every use below reads it through safe calls. Until it arrives,
    // the business group, subscription row, requests counts and announcement simply do not appear.
    val info by store.accountFlow.collectAsStateWithLifecycle()
    // Dismissal of the announcement is remembered by its id, so a new one shows
    // again. Mirrored to a state so a dismissal hides the card immediately.
    var dismissedId by remember { mutableLongStateOf(store.dismissedAnnouncementId) }

    // Keyed on Unit, this collector starts once when the screen enters composition and runs until
    // it leaves. `showSnackbar` suspends until the current snackbar is dismissed, so several
    // toasts are shown one after another instead of replacing each other.
    LaunchedEffect(Unit) { model.toasts.collect { snackbar.showSnackbar(it) } }

    // When an observer is added, the lifecycle also replays events up to its current state. On an
    // already resumed screen the counter therefore goes from 0 to 1 right away, and later
    // increments come from real returns to the foreground.
    var resume by remember { mutableIntStateOf(0) }
    // Keyed on the lifecycle, so a new owner causes the old observer to be removed before the new
    // one is added. `onDispose` removes the observer when the screen leaves, which stops the
    // counter from being bumped after that.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) resume++
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // `remember(resume)` runs the check again only when the counter changes, not on every
    // recomposition. If the user turns notifications back on in system settings, the row updates
    // as soon as they return.
    val notificationsOn = remember(resume) { meNotificationsOn(context) }
    val batteryUnrestricted = remember(resume) { meBatteryUnrestricted(context) }
    // This count drives four parts of the Notifications row: its subtitle wording, its tone, its
    // dot and its number tag.
    val notifProblems = remember(resume) { NotifCheck.problemCount(context, store) }
    // The app lock and screenshot flags are cached per resume count, like the system checks. A
    // value written to the store elsewhere only shows in the Security row after the next resume or
    // when the screen is composed again.
    val appLockOn = remember(resume) { store.appLockEnabled }
    val blockShots = remember(resume) { store.blockScreenshots }
    // The quiet-hours values are seeded from the store once, with no key. From then on, each
    // change updates the local state and the store together, which keeps the two in step while the
    // screen is shown.
    var quietOn by remember { mutableStateOf(store.quietOn) }
    var quietFrom by remember { mutableIntStateOf(store.quietFrom) }
    var quietTo by remember { mutableIntStateOf(store.quietTo) }
    // These two flags open the start and end hour dialogs, which are drawn after the Box.
    var quietFromPicking by remember { mutableStateOf(false) }
    var quietToPicking by remember { mutableStateOf(false) }

    // Which sheet is open.
    var nameDialog by remember { mutableStateOf(false) }
    var passwordDialog by remember { mutableStateOf(false) }
    // The MutableState object is kept here, not just delegated, because it is passed to
    // `UpdateRowsContent`, which can set it to open the dialog. `whatsNewDialog` delegates to the
    // same state, so the dialog further down reacts to that change.
    val whatsNewState = remember { mutableStateOf(false) }
    var whatsNewDialog by whatsNewState
    var signOutDialog by remember { mutableStateOf(false) }
    var socialDialog by remember { mutableStateOf(false) }

    // Photo picker → upload. The upload itself is driven by the view model, which
    // surfaces progress and any failure.
    val photoContract = ActivityResultContracts.GetContent()
    // GetContent returns the chosen content Uri, or null if the user backs out of the picker. A
    // null result is ignored, and any real pick is handed to the view model to upload.
    val photoPicker = rememberLauncherForActivityResult(photoContract) { uri ->
        if (uri != null) model.uploadAvatar(uri)
    }
    // No second pick while an upload runs; a failed launch shows a toast.
    val pickPhoto = remember(model, photoPicker, scope) {
        {
            if (!model.uploading) {
                try {
                    photoPicker.launch("image/*")
                } catch (_: Exception) {
                    scope.launch { snackbar.showNoPhotoAppSnackbar() }
                }
            }
        }
    }
    // Opening a sheet clears any stale error from a previous attempt.
    val editName = remember(model) {
        {
            model.dialogError = null
            nameDialog = true
        }
    }
    // The Password quick tile and the Security group's Password row both use this lambda, so both
    // clear the error before opening the sheet.
    val editPassword = remember(model) {
        {
            model.dialogError = null
            passwordDialog = true
        }
    }

    // Remembered, so the scroll position survives recomposition, for example when a dialog opens
    // or closes.
    val scroll = rememberScrollState()

    // The delegated `user` is copied into a local val because delegated properties cannot be smart
    // cast. Inside the `me != null` branches, `me` can then be used without null checks.
    val me = user
    // Each of these permission flags is false while the profile is null. Owners always get
    // broadcast and slug rights; staff need the matching flag set to true.
    val isOwner = me?.isOwner == true
    val canBroadcast = isOwner || me?.canBroadcast == true
    val canSlug = isOwner || me?.canChangeSlug == true
    // A blank business name counts as no name, so the business row is hidden rather than shown
    // empty.
    val businessName = info?.business?.name?.takeIf { it.isNotBlank() }
    val subscription = info?.subscription
    // Only staff pay; the owner sees no subscription row.
    val showSubscription = !isOwner && subscription?.enabled == true
    val requests = info?.requests
    val announcement = info?.announcement
    // The card shows only when the announcement is active and its id differs from the stored
    // dismissed id. For example, with id 7 dismissed, announcement 7 stays hidden and announcement
    // 8 appears.
    val showAnnouncement = announcement?.isActive == true && announcement.id != dismissedId

    Box(
        Modifier
            .fillMaxSize()
            .background(Aq.sand),
    ) {
        // The scroll applies only to this Column. The snackbar host is a sibling inside the Box,
        // so it stays at the bottom while the content scrolls.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(scroll),
        ) {
            // The hero header holds the title and the user's identity card.
            AqHeroHeader {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 60.dp)
                        .padding(start = 20.dp, top = 4.dp, end = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // `weight(1f)` lets the title take the free width, which pushes the search
                    // button to the end of the row. The heading semantics mark it as a heading for
                    // accessibility navigation.
                    Text(
                        "Me",
                        style = AqType.largeTitle,
                        color = LocalContentColor.current,
                        modifier = Modifier
                            .weight(1f)
                            .semantics { heading() },
                    )
                    AqIconButton(
                        AqIcons3.Search,
                        "Search all messages",
                        onClick = actions.openSearch,
                    )
                }
                // This branch covers both states before a profile exists: still loading, and
                // failed.
                if (me == null) {
                    // A skeleton instead of a blank gap while the profile loads.
                    MeHeroSkeleton()
                    // The retry block appears only when the view model reports a profile error.
                    // While `model.refreshing` is true, the retry button shows its loading state.
                    val error = model.profileError
                    if (error != null) {
                        Spacer(Modifier.height(12.dp))
                        // A failed profile load can be retried.
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 20.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            AqNotice(error, danger = true)
                            Spacer(Modifier.height(10.dp))
                            AqSecondaryButton(
                                "Try again",
                                onClick = { model.refresh() },
                                loading = model.refreshing,
                                icon = AqIcons3.Refresh,
                                compact = true,
                            )
                        }
                    }
                    Spacer(Modifier.height(20.dp))
                } else {
                    // The identity card: avatar (tap to change the photo), name,
                    // email and role tags.
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(start = 20.dp, top = 2.dp, end = 20.dp, bottom = 18.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Tapping the avatar runs `pickPhoto`, the same guarded launcher the Photo
                        // tile uses, so no second picker opens while an upload is running.
                        MeAvatar(
                            name = me.name,
                            seed = me.id,
                            photoUrl = me.avatarUrl,
                            uploading = model.uploading,
                            onPick = pickPhoto,
                        )
                        Spacer(Modifier.height(10.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // `weight(1f, fill = false)` lets a long name shrink and end in an
                            // ellipsis without pushing the verified badge off the row, while a
                            // short name keeps its natural width and the badge sits right beside
                            // it. A blank name shows as "Your name".
                            Text(
                                me.name.ifBlank { "Your name" },
                                style = AqType.titleMedium,
                                color = LocalContentColor.current,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                softWrap = false,
                                modifier = Modifier.weight(1f, fill = false),
                            )
                            if (me.verified) {
                                Spacer(Modifier.width(6.dp))
                                VerifiedBadge(18.dp)
                            }
                        }
                        Spacer(Modifier.height(2.dp))
                        Text(
                            me.email,
                            style = AqType.callout,
                            color = Aq.muted,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                        )
                        Spacer(Modifier.height(10.dp))
                        // The row always starts with an Owner or Staff tag. A Verified tag follows
                        // when `me.verified` is true, and an Uploading tag while `model.uploading`
                        // is true.
                        Row(
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            AqTag(
                                if (isOwner) "Owner" else "Staff",
                                tone = if (isOwner) AqTone.Secondary else AqTone.Accent,
                            )
                            if (me.verified) AqTag("Verified", tone = AqTone.Success)
                            if (model.uploading) AqTag("Uploading photo", tone = AqTone.Info)
                        }
                    }
                }
            }

            // The platform announcement, shown only while it is active and not dismissed.
            if (showAnnouncement && announcement != null) {
                // The card does not persist anything itself. Its `onClose` writes the id both to
                // the store, which survives restarts, and to `dismissedId`, which hides the card
                // on this composition.
                MeAnnouncementCard(
                    announcement = announcement,
                    onOpenLink = { url -> ShellIntents.openUrl(context, url) },
                    onClose = {
                        store.dismissedAnnouncementId = announcement.id
                        dismissedId = announcement.id
                    },
                )
            }

            // Four equal tiles, one tap to each of the common actions.
            MeQuickActions(
                listOf(
                    MeTile(AqIcons3.Edit, "Name", AqTone.Accent, editName),
                    MeTile(AqIcons3.Camera, "Photo", AqTone.Info, pickPhoto),
                    MeTile(AqIcons3.Link, "My link", AqTone.Success, actions.openLink),
                    // Opens the change-password sheet.
                    MeTile(AqIcons3.Key, "Password", AqTone.Warning, editPassword),
                ),
            )

            // The rating card is shown only to staff, and only once the profile has loaded. It
            // opens the same reviews screen as the My reviews row.
            if (me != null && !isOwner) {
                Spacer(Modifier.height(6.dp))
                MeRatingCard(me.ratingAvg, me.ratingCount, actions.openMyReviews)
            }

            // The group appears if either the business row or the subscription row has something
            // to show. The divider inside is drawn only when both rows are present.
            if (businessName != null || showSubscription) {
                MeGroup("Your business") {
                    if (businessName != null) {
                        // The owner is told when chats on the business are private.
                        val privacy = isOwner && info?.business?.chatPrivacy == true
                        // For example, an owner with `chatPrivacy` true gets "You own this
                        // business · " followed by the private-chat badge text, plus a "Private
                        // chats" tag. The subtitle is given three lines instead of two to fit that
                        // longer text.
                        val occupation = when {
                            privacy -> "You own this business \u00b7 " +
                                Api.CHAT_PRIVATE_BADGE
                            isOwner -> "You own this business"
                            else -> "You are on this business' team"
                        }
                        // No click handler is passed, so this row only displays the business name
                        // and the user's relation to it.
                        MeRow(
                            AqIcons3.Home,
                            businessName,
                            onClick = null,
                            subtitle = occupation,
                            tone = AqTone.Secondary,
                            tag = if (privacy) "Private chats" else null,
                            tagTone = AqTone.Accent,
                            subtitleLines = if (privacy) 3 else 2,
                        )
                    }
                    // `subscription != null` is repeated because `showSubscription` is a plain
                    // Boolean and does not smart cast `subscription`.
                    if (showSubscription && subscription != null) {
                        if (businessName != null) MeDivider()
                        // The status tag may be null. In that case no tag label is passed and the
                        // tag tone falls back to Neutral.
                        val tag = subscribeStatusTag(subscription)
                        val sentLabel = "Request sent, waiting for the owner"
                        // A pending request takes priority over the status text. Tone is Success
                        // when active, Warning with a dot during grace, and Danger otherwise.
                        MeRow(
                            AqIcons3.Calendar,
                            "Subscription",
                            onClick = actions.openMySubscription,
                            subtitle = if (subscription.pendingRequest != null) sentLabel else subscribeStatusText(subscription),
                            tone = when {
                                subscription.isActive -> AqTone.Success
                                subscription.isGrace -> AqTone.Warning
                                else -> AqTone.Danger
                            },
                            dot = subscription.isGrace,
                            tag = tag?.label,
                            tagTone = tag?.tone ?: AqTone.Neutral,
                        )
                    }
                }
            }

            // Each optional row adds its divider before itself. This way no divider appears at the
            // top of the group or next to a hidden row.
            MeGroup("Your work") {
                MeRow(
                    AqIcons3.Star,
                    "Starred messages",
                    onClick = actions.openStarred,
                    subtitle = "Messages you starred in any chat or group",
                    tone = AqTone.Warning,
                )
                MeDivider()
                MeRow(
                    AqIcons3.Label,
                    "Labels",
                    onClick = actions.openLabels,
                    subtitle = "Colour labels to organise customers and filter chats",
                    tone = AqTone.Secondary,
                )
                MeDivider()
                MeRow(
                    AqIcons3.Zap,
                    "Quick replies",
                    onClick = actions.openQuickReplies,
                    subtitle = "Saved answers for the chat",
                )
                MeDivider()
                MeRow(
                    AqIcons3.Users,
                    "Customers",
                    onClick = actions.openCustomers,
                    subtitle = "Everyone who has written to you",
                    tone = AqTone.Info,
                )
                // Owners, and staff whose `canBroadcast` flag is true, see the Broadcast row.
                if (canBroadcast) {
                    MeDivider()
                    MeRow(
                        AqIcons3.Megaphone,
                        "Broadcast",
                        onClick = actions.newBroadcast,
                        subtitle = "Send one message to many customers",
                        tone = AqTone.Secondary,
                    )
                }
                // My reviews is only for staff, since the rating card and reviews concern staff,
                // not the owner.
                if (!isOwner) {
                    MeDivider()
                    MeRow(
                        AqIcons3.StarFilled,
                        "My reviews",
                        onClick = actions.openMyReviews,
                        subtitle = "What customers say about you",
                        tone = AqTone.Warning,
                    )
                }
                // The subtitle names the current slug when there is one.
                if (canSlug) {
                    MeDivider()
                    // If the slug is null or blank, the row shows a prompt; otherwise it shows the
                    // slug after a slash, for example slug "shop" gives "/shop".
                    MeRow(
                        AqIcons3.At,
                        "Your link name",
                        onClick = actions.openSlug,
                        subtitle = if (me?.slug.isNullOrBlank()) "Choose how your chat link looks" else "/${me?.slug}",
                        tone = AqTone.Success,
                    )
                }
                MeDivider()
                MeRow(
                    AqIcons3.Link,
                    "Social links",
                    onClick = { socialDialog = true },
                    subtitle = "Facebook, Instagram, Telegram… on your chat page",
                    tone = AqTone.Accent,
                )
            }

            // The whole Owner tools group depends only on `isOwner`, so it stays hidden while the
            // profile loads.
            if (isOwner) {
                // For the Reports row, with `reportsOpen` at 3 the subtitle reads "3 open, needs
                // your attention" and the badge shows 3. With 0, it reads "Nothing waiting" and
                // the badge is passed 0.
                MeGroup("Owner tools") {
                    // Open reports carry a badge with their count.
                    MeRow(
                        AqIcons3.Flag,
                        "Reports",
                        onClick = actions.openReports,
                        subtitle = if (reportsOpen > 0) {
                            "$reportsOpen open, needs your attention"
                        } else {
                            "Nothing waiting"
                        },
                        tone = AqTone.Danger,
                        badge = reportsOpen,
                    )
                    MeDivider()
                    MeRow(
                        AqIcons3.Chats,
                        "Group chats",
                        onClick = actions.openOwnerGroups,
                        subtitle = "See and moderate every group",
                    )
                    MeDivider()
                    MeRow(
                        AqIcons3.Star,
                        "Reviews",
                        onClick = actions.openOwnerReviews,
                        subtitle = "Ratings of your staff, hide or show",
                        tone = AqTone.Warning,
                    )
                    MeDivider()
                    MeRow(
                        AqIcons3.Users,
                        "Teams",
                        onClick = actions.openTeams,
                        subtitle = "Group your staff",
                        tone = AqTone.Info,
                    )
                    MeDivider()
                    MeRow(
                        AqIcons3.Settings,
                        "Business settings",
                        onClick = actions.openOwnerSettings,
                        subtitle = "Messages, working hours, limits",
                        tone = AqTone.Neutral,
                    )
                    // The Requests row below chooses a tab when tapped. Zero join requests with 2
                    // payments opens "subscription"; 1 join with 2 payments, or null requests
                    // (both counts 0), opens "join". Its badge uses `requests.total`, not the sum
                    // of the two counts.
                    MeDivider()
                    // Opens the subscription tab when only payment requests are waiting.
                    MeRow(
                        AqIcons3.UserCheck,
                        "Requests",
                        onClick = {
                            actions.openRequests(
                                if ((requests?.staffJoin ?: 0) == 0 && (requests?.subscription ?: 0) > 0) {
                                    "subscription"
                                } else {
                                    "join"
                                },
                            )
                        },
                        subtitle = meRequestsLine(requests?.staffJoin ?: 0, requests?.subscription ?: 0),
                        tone = AqTone.Accent,
                        badge = requests?.total ?: 0,
                    )
                    MeDivider()
                    MeRow(
                        AqIcons3.Link,
                        "Join link",
                        onClick = actions.openJoinLink,
                        subtitle = "New staff create their own account",
                        tone = AqTone.Success,
                    )
                    MeDivider()
                    MeRow(
                        AqIcons3.Calendar,
                        "Staff subscription",
                        onClick = actions.openSubscriptionSettings,
                        subtitle = "Monthly fee for staff, approved by you",
                        tone = AqTone.Warning,
                    )
                    MeDivider()
                    MeRow(
                        AqIcons3.UserPlus,
                        "Invite staff",
                        onClick = actions.invite,
                        subtitle = "Share the install link",
                        tone = AqTone.Secondary,
                    )
                }
            }

            // Examples for the Notifications row: notifications off gives the warning subtitle,
            // Warning tone, a dot and no tag, because the tag needs notifications on. On with 2
            // problems gives "2 things affect how alerts arrive" and the tag "2". On with 0
            // problems gives Info tone, no dot and no tag.
            MeGroup("Preferences") {
                // The notification row turns warning-coloured only when something is off.
                MeRow(
                    AqIcons3.Bell,
                    "Notifications",
                    onClick = actions.openHealth,
                    subtitle = when {
                        !notificationsOn -> "Off for Brightdesk, so customers cannot reach you"
                        notifProblems > 0 ->
                            "${notifProblems} ${if (notifProblems == 1) "thing affects" else "things affect"} how alerts arrive"
                        else -> "Alerts, quiet hours and sound"
                    },
                    tone = if (notificationsOn && notifProblems == 0) AqTone.Info else AqTone.Warning,
                    dot = !notificationsOn || notifProblems > 0,
                    tag = notifProblems.takeIf { notificationsOn && it > 0 }?.toString(),
                    tagTone = AqTone.Warning,
                )
                MeDivider()
                MeRow(
                    AqIcons3.Language,
                    "Language",
                    onClick = actions.openLanguage,
                    subtitle = "English, Hungarian, Slovak, Czech, German and Romanian",
                    tone = AqTone.Secondary,
                )
                MeDivider()
                MeRow(
                    AqIcons3.Wallpaper,
                    "Appearance",
                    onClick = actions.openAppearance,
                    subtitle = "Theme, accent and wallpaper",
                    tone = AqTone.Info,
                    tag = if (AqTheme.isCustomised) "Custom" else null,
                    tagTone = AqTone.Secondary,
                )
                MeDivider()
                // Turning the switch on or off updates the local state and the store together. The
                // hour row below appears only while the switch is on.
                AqSwitchRow(
                    icon = AqIcons3.SolidBell,
                    label = "Quiet hours",
                    subtitle = "Quiet alerts between these times",
                    checked = quietOn,
                    onCheckedChange = { on ->
                        quietOn = on
                        store.quietOn = on
                    },
                    horizontalPadding = 16.dp,
                )
                // The pickers are not drawn inline. The buttons only set the picking flags, and
                // the dialogs appear after the Box.
                if (quietOn) {
                    // The start and end hours, each opening its own picker.
                    Spacer(Modifier.height(AqSpace.xs))
                    Row(
                        Modifier
                            .padding(horizontal = AqSpace.lg)
                            .aqCard(AqShapes.sheet)
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Each button shows the stored hour formatted by `meClock`, and tapping it
                        // opens that hour's dialog.
                        AqButton(
                            label = meClock(quietFrom),
                            onClick = { quietFromPicking = true },
                            kind = AqButtonKind.Bordered,
                            size = AqButtonSize.Small,
                            modifier = Modifier.weight(1f),
                        )
                        Text(
                            "to",
                            style = AqType.callout,
                            color = Aq.muted,
                            modifier = Modifier.padding(horizontal = AqSpace.xs),
                        )
                        AqButton(
                            label = meClock(quietTo),
                            onClick = { quietToPicking = true },
                            kind = AqButtonKind.Bordered,
                            size = AqButtonSize.Small,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
                MeDivider()
                // The switch reads the view model's sound state; setSound saves it, rebuilds the
                // channels and tells the server.
                AqSwitchRow(
                    icon = AqIcons3.Volume,
                    label = "Message sound on iPhone",
                    checked = model.soundOn,
                    onCheckedChange = { on -> model.setSound(on) },
                    horizontalPadding = 16.dp,
                )
                // The current-pack row and the pack list appear only while sound is on. An unknown
                // tone id is shown as "Pop". Tapping the current-pack row plays the chosen tone.
                if (model.soundOn) {
                    MeDivider()
                    MeRow(
                        AqIcons3.Volume,
                        "Sound pack",
                        value = TONE_LABELS[model.tone] ?: "Pop",
                        tone = AqTone.Info,
                        onClick = { Sounds.playTone(context, store, model.tone, true) },
                    )
                    // The pack picker; a checkmark trails the chosen pack, and
                    // tapping a row plays its sample.
                    val selectedTone = TONE_LABELS[model.tone] ?: "Pop"
                    // Sorts the chosen pack first, then the rest by label. `takeWhile` keeps the
                    // leading entries that match the chosen label, and `drop(1)` removes exactly
                    // one entry. The two only line up because the labels are distinct and the
                    // fallback "Pop" is itself a label, so exactly one entry always matches. For
                    // example, with tone "drop" the sorted list is Drop, Chime, Ding, Pop, so
                    // tonesOnTop is [Drop] and toneRest is [Chime, Ding, Pop]. If the fallback
                    // label were missing from the map, takeWhile would return nothing while
                    // drop(1) would still discard the first pack.
                    val (tonesOnTop, toneRest) = TONE_LABELS.entries
                        .sortedWith(compareBy({ it.value != selectedTone }, { it.value }))
                        .let { sorted -> sorted.takeWhile { it.value == selectedTone } to sorted.drop(1) }
                    // The other packs are drawn first, each followed by a divider. Their check
                    // icon is transparent, so it takes the same space as the visible check on the
                    // chosen pack and the labels stay aligned.
                    toneRest.forEach { (value, name) ->
                        MeRow(
                            AqIcons3.Volume,
                            name,
                            onClick = { model.pickTone(value) },
                            tone = AqTone.Info,
                            trailing = {
                                Icon(
                                    AqIcons3.Check,
                                    null,
                                    tint = Color.Transparent,
                                    modifier = Modifier.size(AqMetrics.Glyph),
                                )
                            },
                        )
                        MeDivider()
                    }
                    // The chosen pack is drawn after the others, with an accent-coloured check.
                    // The divider is skipped after the last entry, so the group ends without a
                    // trailing line.
                    tonesOnTop.forEachIndexed { i, (value, name) ->
                        MeRow(
                            AqIcons3.Volume,
                            name,
                            onClick = { model.pickTone(value) },
                            tone = AqTone.Info,
                            trailing = {
                                Icon(
                                    AqIcons3.Check,
                                    null,
                                    tint = Aq.accent,
                                    modifier = Modifier.size(AqMetrics.Glyph),
                                )
                            },
                        )
                        if (i != tonesOnTop.lastIndex) MeDivider()
                    }
                }
            }

            // The subtitle joins the two cached flags. For example, lock on with screenshots
            // allowed gives "App lock on · Screenshots allowed" and an "On" tag. Both values only
            // update when the resume count changes.
            MeGroup("Security") {
                MeRow(
                    AqIcons3.Lock,
                    "App lock and privacy",
                    onClick = actions.openSecurity,
                    subtitle = "${if (appLockOn) "App lock on" else "App lock off"} · ${if (blockShots) "Screenshots blocked" else "Screenshots allowed"}",
                    tag = if (appLockOn) "On" else null,
                    tagTone = AqTone.Success,
                )
                MeDivider()
                // This row reuses `editPassword`, so it clears any old dialog error before
                // opening, just like the quick tile.
                MeRow(
                    AqIcons3.Key,
                    "Password",
                    onClick = editPassword,
                    subtitle = "Change your password",
                    tone = AqTone.Warning,
                )
                MeDivider()
                // No click handler is passed; the row only states how long sign-in lasts on this
                // phone.
                MeRow(
                    AqIcons3.ShieldCheck,
                    "Signed in on this phone",
                    onClick = null,
                    subtitle = "You stay signed in on this phone until you sign out.",
                    tone = AqTone.Success,
                )
            }

            // Install help opens the `Links.install` URL through `ShellIntents`.
            MeGroup("Support") {
                // Opens the install help page.
                MeRow(
                    AqIcons3.Headset,
                    "Install help",
                    onClick = { ShellIntents.openUrl(context, Links.install) },
                    subtitle = "If the app will not install or sign in",
                    tone = AqTone.Info,
                )
                MeDivider()
                // `buildDiagnostics` passes the finished text to this callback. The callback
                // copies the text to the clipboard and starts the confirmation snackbar in
                // `scope`, because it cannot suspend. While `diagBusy` is true the row is
                // disabled, so a second collection cannot start.
                MeRow(
                    AqIcons3.Copy,
                    "Copy diagnostics",
                    onClick = {
                        model.buildDiagnostics { text ->
                            clipboard.setText(AnnotatedString(text))
                            scope.launch { CopiedSnackbar(snackbar).show() }
                        }
                    },
                    subtitle = if (model.diagBusy) "Collecting…" else "Phone and app details. No password, email or messages.",
                    tone = AqTone.Neutral,
                    enabled = !model.diagBusy,
                )
            }

            // Called, not handed on: a class that implements a composable function type has no composable invoke
            // behind that type at run time.
            MeGroup("About") { UpdateRowsContent(updateAvailable, updateVersion, onCheckUpdates, whatsNewState)(this) }

            // Below the groups, the sign-out button only opens the confirmation dialog. It shows
            // its loading state while `model.signingOut` is true.
            Spacer(Modifier.height(20.dp))

            // Asks for confirmation before ending the session.
            AqDestructiveButton(
                text = "Sign out",
                onClick = { signOutDialog = true },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp),
                loading = model.signingOut,
                icon = AqIcons3.Logout,
            )

            Spacer(Modifier.height(12.dp))
            Text(
                "Brightdesk v3.3.9 \u00b7 build 9",
                style = AqType.caption,
                color = Aq.textMuted,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(32.dp))
        }

        // The host is drawn after the Column and aligned to the bottom, so snackbars appear over
        // the scrolled content.
        AqSnackbarHost(
            hostState = snackbar,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 12.dp),
        )
    }

    // The sheets all render above everything, regardless of where the trigger
    // lives in the scroll.

    if (nameDialog) {
        // The field starts with the loaded name, or empty if the profile is missing. The sheet
        // closes when `saveName` invokes the lambda it was given; until then, `busy` and `error`
        // come from the view model.
        MeNameDialog(
            initial = me?.name.orEmpty(),
            busy = model.savingProfile,
            error = model.dialogError,
            onSave = { name -> model.saveName(name) { nameDialog = false } },
            onDismiss = { nameDialog = false },
        )
    }

    if (socialDialog) {
        // On save, the dialog closes first, then a snackbar reports the `changed` value it passed
        // back.
        MeSocialDialog(
            onSaved = { changed ->
                socialDialog = false
                scope.launch { snackbar.showLinksSnackbar(changed) }
            },
            onDismiss = { socialDialog = false },
        )
    }

    if (passwordDialog) {
        // This sheet shares `savingProfile` and `dialogError` with the name sheet. It closes only
        // through the lambda passed to `changePassword`, or when dismissed.
        MePasswordDialog(
            busy = model.savingProfile,
            error = model.dialogError,
            onSave = { current, next ->
                model.changePassword(current, next) { passwordDialog = false }
            },
            onDismiss = { passwordDialog = false },
        )
    }

    // Quiet hours are picked by hour and saved to the store right away.
    if (quietFromPicking) {
        // A picked hour updates the local state and the store, then closes the dialog. Dismissing
        // closes it and leaves the hour unchanged.
        MeTimeDialog(
            title = "Quiet hours start",
            current = quietFrom,
            onPick = { hour ->
                quietFrom = hour
                store.quietFrom = hour
                quietFromPicking = false
            },
            onDismiss = { quietFromPicking = false },
        )
    }
    if (quietToPicking) {
        // Same flow as the start picker, but it writes `quietTo`.
        MeTimeDialog(
            title = "Quiet hours end",
            current = quietTo,
            onPick = { hour ->
                quietTo = hour
                store.quietTo = hour
                quietToPicking = false
            },
            onDismiss = { quietToPicking = false },
        )
    }

    if (whatsNewDialog) {
        // The version falls back to the built-in version string when `updateVersion` is null or
        // blank.
        MeWhatsNewDialog(
            version = if (updateVersion.isNullOrBlank()) "3.3.9" else updateVersion,
            notes = updateNotes,
            onDismiss = { whatsNewDialog = false },
        )
    }

    if (signOutDialog) {
        // The dialog closes and `actions.signedOut()` runs only when `model.signOut` calls the
        // lambda passed to it. While it runs, the dialog shows busy from `signingOut`.
        MeSignOutDialog(
            busy = model.signingOut,
            onConfirm = {
                model.signOut {
                    signOutDialog = false
                    actions.signedOut()
                }
            },
            onDismiss = { signOutDialog = false },
        )
    }
}

/** Whether the app may post notifications; assumed on if the check fails. */
private fun meNotificationsOn(ctx: Context): Boolean =
    try {
        // Any exception from the check counts as enabled, so a failed check never puts the
        // Notifications row into its warning state.
        NotificationManagerCompat.from(ctx).areNotificationsEnabled()
    } catch (_: Exception) {
        true
    }

/** Whether the system exempts this app from battery optimisation; false if the check fails. */
private fun meBatteryUnrestricted(ctx: Context): Boolean =
    try {
        (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .isIgnoringBatteryOptimizations(ctx.packageName)
    } catch (_: Exception) {
        false
    }

// Summary line for the Requests row: join requests and payments, joined with a dot.
private fun meRequestsLine(join: Int, sub: Int): String {
    // Examples: (0, 0) gives "Nothing waiting"; (1, 0) gives "1 person wants to join"; (3, 2)
    // gives "3 people want to join · 2 payments". Negative counts are treated like zero.
    if (join <= 0 && sub <= 0) return "Nothing waiting"
    val parts = mutableListOf<String>()
    if (join > 0) parts.add(if (join == 1) "1 person wants to join" else "$join people want to join")
    if (sub > 0) parts.add(if (sub == 1) "1 payment" else "$sub payments")
    return parts.joinToString(" · ")
}

/**
 * The platform announcement card with an optional link and a close button.
 */
@Composable
private fun MeAnnouncementCard(
    announcement: PlatformAnnouncement,
    onOpenLink: (String) -> Unit,
    onClose: () -> Unit,
) {
    // The card draws its tinted background after `aqCard`, then inner padding. The text column
    // takes `weight(1f)`, which keeps the close button at the right edge however long the body is.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 6.dp)
            .aqCard(AqShapes.card)
            .background(Aq.infoTint)
            .padding(start = 14.dp, top = 12.dp, end = 4.dp, bottom = 8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        AqIconTile(AqIcons3.Megaphone, tone = AqTone.Info)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text("Announcement", style = AqType.subhead, color = Aq.infoText)
            Spacer(Modifier.height(2.dp))
            Text(
                announcement.body,
                style = AqType.callout,
                color = Aq.text,
            )
            val link = announcement.linkUrl
            // `linkUrl` is copied into a local val so that, once checked, it smart casts to a
            // non-null String for the click lambda. A null or blank `linkLabel` falls back to
            // "Learn more".
            if (!link.isNullOrBlank()) {
                AqGhostButton(
                    text = announcement.linkLabel?.ifBlank { null } ?: "Learn more",
                    onClick = { onOpenLink(link) },
                    trailingIcon = AqIcons3.ArrowRight,
                )
            }
        }
        // The close button only calls `onClose`; saving the dismissal is left to the caller.
        AqIconButton(
            AqIcons3.Close,
            "Close announcement",
            onClick = onClose,
            tint = Aq.infoText,
        )
    }
}
