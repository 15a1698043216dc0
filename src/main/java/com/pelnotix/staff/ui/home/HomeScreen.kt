/*
 * Renders the staff home screen in Jetpack Compose: a header with greeting, date, today's figures
 * and an online/away switch, banners for an available update and for notification-setting
 * problems, a rating card with a weekly sparkline, waiting-chat rows, shortcut tiles, a weekly bar
 * chart and announcement cards. HomeScreen collects the view model's UI-state and user flows and
 * re-counts notification problems on every resume. It passes those values and the navigation
 * callbacks to HomeScreenContent, alongside the building blocks defined here. The availability
 * switch calls the view model's setOnline, and while the UI state holds an online override, that
 * override drives both the shown value and the saving spinner. Pull to refresh calls refresh, and
 * a reload of stale data runs once on entry.
 */
package com.pelnotix.staff.ui.home

import android.content.Context
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelnotix.staff.app
import com.pelnotix.staff.data.Announcement
import com.pelnotix.staff.data.Conversation
import com.pelnotix.staff.data.DayCount
import com.pelnotix.staff.data.StaffStats
import com.pelnotix.staff.data.User
import com.pelnotix.staff.push.NotifCheck
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.common.RatingStars
import com.pelnotix.staff.ui.common.ratingText
import com.pelnotix.staff.ui.reviews.ReviewsInlineEmpty
import com.pelnotix.staff.ui.reviews.ReviewsRefreshBox
import com.pelnotix.staff.ui.reviews.ReviewsSnackHost
import com.pelnotix.staff.ui.reviews.ReviewsToastsEffect
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqAvatar
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqElevation
import com.pelnotix.staff.ui.theme.AqGhostButton
import com.pelnotix.staff.ui.theme.AqIconTile
import com.pelnotix.staff.ui.theme.AqMotion
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqSkeletonRow
import com.pelnotix.staff.ui.theme.AqSwitch
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.theme.aqShadow
import com.pelnotix.staff.util.Fmt
import com.pelnotix.staff.util.ShellIntents
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Calendar
import java.util.Locale

// Tips shown on Home, one per day of the year.
private val HomeTips = listOf(
    "Save the answers you type most as quick replies. One tap sends them.",
    "Give customers labels like VIP, then send a broadcast to just that label.",
    "Share your chat link on your WhatsApp status, Instagram and website.",
    "Pin important chats so they stay at the top of your list.",
    "Mark a chat as resolved when you are done. It opens again when the customer writes.",
    "Search finds any message in all your chats and groups.",
)

/**
 * Entry point for Home; each on* lambda is a navigation callback, and the view model defaults to
 * the one scoped to the current ViewModelStoreOwner.
 */
@Composable
fun HomeScreen(
    onOpenEvent: (Long) -> Unit,
    onOpenCustomers: () -> Unit,
    onOpenReplies: () -> Unit,
    // Null hides the broadcast shortcut.
    onBroadcast: (() -> Unit)?,
    onMyLink: () -> Unit,
    onUpdates: () -> Unit,
    onOpenHealth: () -> Unit,
    updateAvailable: Boolean,
    remoteVersion: String?,
    onReviews: () -> Unit,
    onOpenGroups: () -> Unit,
    onOpenResolved: () -> Unit,
    vm: HomeViewModel = viewModel(),
) {
    // The context is read once here and captured by the lifecycle observer below, which uses it to
    // reach the app store for the notification check.
    val ctx = LocalContext.current
    // This is the Lifecycle itself, not the owner, and it also serves as the key of the
    // DisposableEffect so the observer is re-registered if it changes.
    val lifecycleOwner = LocalLifecycleOwner.current.lifecycle
    // The State object is kept, not only its value, because it is passed down to children that
    // read .value themselves.
    val uiState = vm.state.collectAsStateWithLifecycle()
    val state by uiState
    // Same pattern for the staff user: the State goes to the content and the delegated value feeds
    // the online fallback.
    val user = vm.user.collectAsStateWithLifecycle()
    val userState by user
    // Remembered so the snackbar queue survives recomposition; it is shared by
    // ReviewsToastsEffect, which is fed the view model's toasts, and by the ReviewsSnackHost at
    // the bottom of the Box.
    val snack = remember { SnackbarHostState() }
    // Reload Home data when the cached copy is stale.
    LaunchedEffect(Unit) { vm.reloadIfStale() }
    // Hands the view model's toast stream to the snackbar state so its messages appear in the host
    // below.
    ReviewsToastsEffect(vm.toasts, snack)
    // Notification settings can change outside the app, so the problem count is re-checked on every resume.
    val problems = remember { mutableStateOf(0) }
    var problemCount by problems
    // Keyed on the lifecycle, so the observer is removed and re-added only when that lifecycle
    // changes.
    DisposableEffect(lifecycleOwner) {
        // An AndroidX lifecycle replays the events up to its current state to a newly added
        // observer, so when Home is composed while resumed, the first count runs at registration.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Writing the delegated state recomposes the readers of problems, which shows or
                // hides the health banner.
                problemCount = NotifCheck.problemCount(ctx, ctx.app.store)
            }
        }
        lifecycleOwner.addObserver(observer)
        // Removing the observer on dispose stops later resumes from writing state for a screen
        // that has left composition.
        onDispose { lifecycleOwner.removeObserver(observer) }
    }
    // Computed once when HomeScreen enters composition and kept across recompositions; the same
    // holds for the date line and the tip.
    val greeting = remember { homeGreetingForNow() }
    val dateLine = remember { homeDateLine() }
    // dayOfYear runs from 1 to 366, so floorMod acts like %, and the six tips cycle; for example,
    // day 45 gives 45 mod 6 = 3, the pinning tip.
    val tip = remember { HomeTips[Math.floorMod(LocalDate.now().dayOfYear, HomeTips.size)] }
    // Whether in-app reviews are enabled, read once.
    val reviewsOn = remember { ctx.app.store.settings.reviewsEnabled }

    // Optimistic availability: the override wins while a save is in flight so the switch responds instantly, otherwise
    // the server value cached on the staff user.
    val online = state.onlineOverride ?: (userState?.manualOnline ?: true)

    // The Box lets the snackbar host float over the scrolling content at the bottom.
    Box(Modifier.fillMaxSize().background(Aq.sand), contentAlignment = Alignment.TopStart) {
        // Pull to refresh: the spinner follows state.refreshing and a pull calls vm.refresh().
        ReviewsRefreshBox(
            refreshing = state.refreshing,
            onRefresh = { vm.refresh() },
            modifier = Modifier.fillMaxSize(),
        ) {
            // The arguments are positional, so their order must match HomeScreenContent's
            // parameters. The call's result is then invoked with this, the receiver of the refresh
            // box's content lambda. remoteVersion.orEmpty() turns a null version into a blank
            // string, and the update banner then shows its generic title.
            HomeScreenContent(
                updateAvailable, state.stats, reviewsOn, user, onMyLink, ctx, onBroadcast, onOpenCustomers,
                onOpenReplies, onOpenResolved, onOpenGroups, online, vm, dateLine, greeting, uiState,
                remoteVersion.orEmpty(), onUpdates, problems, onOpenHealth, onReviews, onOpenEvent, tip,
            )(this)
        }
        // navigationBarsPadding keeps the snackbars above the system navigation bar.
        ReviewsSnackHost(snack, Modifier.align(Alignment.BottomCenter).navigationBarsPadding())
    }
}

/** The hero header: greeting, date, today's figures and the availability switch. */
@Composable
internal fun HomeScreenHeader(
    online: Boolean,
    vm: HomeViewModel,
    dateLine: String,
    u: State<User?>,
    greeting: String,
    stats: StaffStats?,
    st: State<HomeUiState>,
) {
    // Twenty dp of side padding and twelve dp between the greeting block and the availability row.
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Greeting header. Messages today is the last day of the week.
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Aq.heroHeaders switches these texts between the on-hero palette and the normal text
            // colours.
            Text(greeting, style = AqType.headline, color = if (Aq.heroHeaders) Aq.onHero else Aq.text)
            Text(dateLine, style = AqType.callout, color = if (Aq.heroHeaders) Aq.onHeroMuted else Aq.muted)
            Spacer(Modifier.height(6.dp))
            // With no stats yet, this reads as zero messages, zero customers and an en dash for
            // the reply time, for example "0 messages today · 0 customers · Avg reply –".
            Text(
                text = "${homeMessagesToday(stats?.week?.lastOrNull()?.count ?: 0)} \u00b7 " +
                    "${homeCustomersText(stats?.customers ?: 0)} \u00b7 Avg reply ${homeFmtReply(stats?.avgFirstReplySeconds)}",
                style = AqType.subhead,
                color = if (Aq.heroHeaders) Aq.onHeroMuted else Aq.textMuted,
            )
        }

        // saving is true exactly while an override is pending, so the spinner and the disabled
        // toggle track the same field that makes the switch show the requested value.
        HomeAvailabilityRow(
            online = online,
            saving = st.value.onlineOverride != null,
            onToggle = vm::setOnline,
        )
    }
}

/** Shown when a newer release is out; the action opens the updates screen. */
@Composable
internal fun HomeScreenUpdateBanner(version: String, onOpenUpdates: () -> Unit) {
    // A blank version, including the null made blank in HomeScreen, gives "A new version is
    // ready"; otherwise the version string is put in the title.
    HomeBanner(
        icon = AqIcons3.download,
        tone = AqTone.Accent,
        title = if (version.isNotBlank()) "Version $version is ready" else "A new version is ready",
        subtitle = "Update to get the latest fixes.",
        actionLabel = "Update",
        onClick = onOpenUpdates,
    )
}

/** Shown while the notification checks count problems; the action opens notification health. */
@Composable
internal fun HomeScreenHealthBanner(onOpenHealth: () -> Unit, problems: MutableState<Int>) {
    // Reading .value here subscribes this banner to the count written by the ON_RESUME observer.
    val problemCount = problems.value
    // A count of zero or less shows nothing; 1 uses the singular title and 3 gives "3 alert
    // settings need attention".
    if (problemCount > 0) {
        HomeBanner(
            icon = AqIcons3.clock,
            tone = AqTone.Warning,
            title = if (problemCount == 1) "1 alert setting needs attention"
            else "$problemCount alert settings need attention",
            subtitle = "You may miss new chats.",
            actionLabel = "Fix",
            onClick = onOpenHealth,
        )
    }
}

/** The announcements card when the owner has posted nothing. */
@Composable
internal fun ColumnScope.HomeScreenEmptyAnnouncements(st: State<HomeUiState>) {
    // While Home is loading, a 42 dp skeleton row stands in for the empty state, so "No
    // announcements yet" only appears once loading has finished.
    if (st.value.loading) {
        AqSkeletonRow(height = 42.dp)
    } else {
        ReviewsInlineEmpty(
            AqIcons3.megaphone,
            "No announcements yet",
            "News from your owner shows up here.",
            AqTone.Neutral,
        )
    }
}

/** The tip of the day. */
@Composable
internal fun ColumnScope.HomeScreenTipCard(tip: String) {
    // Both texts land directly in the caller's ColumnScope, so the caller's column decides their
    // layout.
    Text("Did you know?", style = AqType.headline, color = Aq.text)
    Spacer(Modifier.height(2.dp))
    Text(tip, style = AqType.callout, color = Aq.muted)
}

/** Online/away switch; while a save is running it shows a spinner and the toggle is disabled. */
@Composable
private fun HomeAvailabilityRow(online: Boolean, saving: Boolean, onToggle: (Boolean) -> Unit) {
    // The whole row is the touch target: toggleable flips online and passes the new value to
    // onToggle. enabled = !saving ignores taps while a save runs. Clip comes before background and
    // toggle so the fill and the ripple keep the field shape.
    val row = Modifier
        .fillMaxWidth()
        .clip(AqShapes.field)
        .background(Aq.heroTile)
        .border(1.dp, Aq.heroTileBorder, AqShapes.field)
        .toggleable(value = online, enabled = !saving, role = Role.Switch, onValueChange = onToggle)
        .heightIn(min = 56.dp)
        .padding(horizontal = 14.dp, vertical = 8.dp)
    // A heightIn of 56 dp keeps a comfortable tap height even when both texts are short.
    Row(modifier = row, verticalAlignment = Alignment.CenterVertically) {
        // A 10 dp status dot: the online colour when available, the on-hero colour at 45% alpha
        // when away.
        Box(
            Modifier
                .size(10.dp)
                .background(if (online) Aq.online else Aq.onHero.copy(alpha = 0.45f), CircleShape),
        )
        Spacer(Modifier.width(12.dp))
        // The weight takes the free width, pushing the spinner and the switch to the end.
        Column(Modifier.weight(1f)) {
            Text(if (online) "You are online" else "You are away", style = AqType.subhead, color = Aq.onHero)
            Text(
                if (online) "Customers see you as available." else "Customers get your away message.",
                style = AqType.caption, color = Aq.onHeroMuted,
            )
        }
        // The spinner is inserted before the switch only while saving, so the switch shifts left
        // by 28 dp (18 for the spinner and 10 for the spacer) during a save.
        if (saving) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Aq.onHero, strokeWidth = 2.dp)
            Spacer(Modifier.width(10.dp))
        }
        // onCheckedChange is null, so the switch only displays the state; the row's toggleable
        // receives the click, and the control is not a second target.
        AqSwitch(checked = online, onCheckedChange = null, enabled = !saving)
    }
}

/** A card with an icon, a title, a subtitle and one action button; the card and the button both run onClick. */
@Composable
private fun HomeBanner(
    icon: ImageVector,
    tone: AqTone,
    title: String,
    subtitle: String,
    actionLabel: String,
    onClick: () -> Unit,
) {
    // The card's onClick and the ghost button below receive the same lambda.
    AqCard(onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AqIconTile(icon = icon, tone = tone, size = 40.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // The title is cut to one line with an ellipsis and the subtitle to two lines, so
                // the banner height stays bounded.
                Text(title, style = AqType.rowTitleStrong, color = Aq.text, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
                Text(subtitle, style = AqType.rowSubtitle, color = Aq.muted, maxLines = 2)
            }
            // An 8 dp gap keeps the weighted text column from touching the action button.
            Spacer(Modifier.width(8.dp))
            AqGhostButton(actionLabel, onClick)
        }
    }
}

/** The headline card: average in-app rating (or an empty state) + chats-this-week count and a sparkline. */
@Composable
internal fun HomeRatingCard(avg: Double?, count: Int, newThisWeek: Int, week: List<DayCount>, onClick: () -> Unit) {
    // The whole card is one click target that runs onClick.
    AqCard(onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // The average is shown only when it is non-null and at least one review exists; an
                // average with a count of 0 still gets the empty state.
                if (avg != null && count > 0) {
                    Text(ratingText(avg), style = AqType.statBig, color = Aq.text)
                    RatingStars(avg, 17.dp)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        if (count == 1) "1 review" else "$count reviews",
                        style = AqType.rowSubtitle, color = Aq.muted,
                    )
                } else {
                    Text("No ratings yet", style = AqType.headline, color = Aq.text)
                    Spacer(Modifier.height(2.dp))
                    Text("Customers can rate a chat after it is resolved.",
                        style = AqType.rowSubtitle, color = Aq.muted)
                }
            }
            // This week's chats sit beside the rating as a compact sparkline.
            if (week.size >= 2) {
                Spacer(Modifier.width(12.dp)); HomeSparkline(week = week)
            }
        }
        // The total sums every day in the list, so it is the chats across all given days and not
        // only today.
        val total = week.sumOf { it.count }
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Chats this week", style = AqType.subhead, color = Aq.text)
            Text(" \u00b7 $total", style = AqType.callout, color = Aq.muted)
            Spacer(Modifier.weight(1f))
            // With zero new reviews the right side stays empty and the weighted spacer fills the
            // row.
            if (newThisWeek > 0) {
                Text(
                    if (newThisWeek == 1) "1 new review" else "$newThisWeek new reviews",
                    style = AqType.subhead, color = Aq.successText,
                )
            }
        }
    }
}

/** The week trend drawn from the per-day counts, animated in on first layout. */
@Composable
private fun HomeSparkline(week: List<DayCount>) {
    // drawn flips to true right after the first composition, which moves the animation target from
    // 0 to 1, so the line grows up from the baseline once.
    var drawn by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { drawn = true }
    // progress scales every point's height and goes from 0 to 1 over AqMotion.slow().
    val progress by animateFloatAsState(
        targetValue = if (drawn) 1f else 0f, animationSpec = AqMotion.slow(), label = "homeSpark",
    )
    val line = Aq.accent
    val dot = Aq.surface2
    // Largest day count, at least 1.
    var maxCount = 1
    for (d in week) {
        if (d.count > maxCount) maxCount = d.count
    }
    Canvas(
        Modifier
            .width(128.dp)
            .height(52.dp)
            .semantics { contentDescription = "Chats per day this week" },
    ) {
        // The n < 2 guard repeats the caller's check and protects the (n - 1) divisor below.
        val n = week.size
        if (n < 2) return@Canvas
        // A 4 dp inset on each side keeps the round stroke caps and the end dot inside the 128 ×
        // 52 dp canvas.
        val padPx = 4.dp.toPx()
        val chartW = size.width - padPx * 2
        val chartH = size.height - padPx * 2

        val curve = Path()
        val fill = Path()
        for (i in 0 until n) {
            // Points are spread evenly: with chartW = 120 dp and n = 7, point 3 sits at 3 × 120 /
            // 6 + 4 = 64 dp.
            val x = i * chartW / (n - 1) + padPx
            // Y grows downward, so a count is subtracted from the baseline at padPx + chartH. With
            // chartH = 44 dp, a count of 5 out of a maximum of 10 at full progress gives 4 + 44 −
            // 22 = 26 dp.
            val y = padPx + chartH - week[i].count.toFloat() / maxCount * chartH * progress
            // The fill starts at the bottom edge under the first point and then climbs to it, so
            // the filled area sits under the curve.
            if (i == 0) { curve.moveTo(x, y); fill.moveTo(x, size.height); fill.lineTo(x, y) }
            else { curve.lineTo(x, y); fill.lineTo(x, y) }
        }
        // endX and endY repeat the formula for the last point, since (n - 1) × chartW / (n - 1) +
        // padPx = padPx + chartW, so the dot lands exactly on the line's end.
        val endX = padPx + chartW
        val endY = padPx + chartH - chartH * (week[n - 1].count.toFloat() / maxCount) * progress
        // Dropping to the bottom edge and closing the path completes the area under the curve for
        // the gradient.
        fill.lineTo(endX, size.height); fill.close()
        // The gradient fades from 32% of the accent at the top to transparent at the bottom.
        drawPath(
            fill,
            brush = Brush.verticalGradient(listOf(line.copy(alpha = 0.32f), line.copy(alpha = 0f))),
        )
        // Round caps and joins soften the corners of the polyline.
        drawPath(curve, line, style = Stroke(width = 2.2.dp.toPx(), cap = StrokeCap.Round,
            join = StrokeJoin.Round))
        // End dot with a halo so it reads against the stroke.
        drawCircle(dot, radius = 5.dp.toPx(), center = Offset(endX, endY))
        // Drawn after the larger surface-coloured circle, so a 1.5 dp ring of surface colour shows
        // around the accent dot.
        drawCircle(line, radius = 3.5.dp.toPx(), center = Offset(endX, endY))
    }
}

/** One chat that is waiting for a reply. */
@Composable
internal fun HomeWaitingRow(conversation: Conversation, onClick: () -> Unit) {
    // clip comes before clickable so the ripple keeps the rounded field shape; heightIn(min =
    // 64.dp) keeps the tap height even with short text.
    val row = Modifier
        .fillMaxWidth()
        .clip(AqShapes.field)
        .clickable(onClickLabel = "Open chat", role = Role.Button) { onClick() }
        .heightIn(min = 64.dp)
    Row(
        modifier = row.padding(start = 10.dp, end = 10.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar gets the customer's id as a seed and the guest and online flags besides the
        // URL and the name.
        AqAvatar(
            url = conversation.customer.avatarUrl,
            name = conversation.customer.displayName,
            seed = conversation.customer.id, size = 42.dp, online = conversation.customer.online,
            isGuest = conversation.customer.isGuest,
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // An empty flag, for example when Fmt.flag has nothing for the country code, leaves
            // the name without a leading space.
            val flag = Fmt.flag(conversation.customer.countryCode)
            Text(
                if (flag.isEmpty()) conversation.customer.displayName
                else flag + " " + conversation.customer.displayName,
                style = AqType.rowTitleStrong, color = Aq.text,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // A chat with no last message shows an empty preview line, and the style is picked
            // from the preview text by AqType.forText.
            val preview = conversation.lastMessage?.preview ?: ""
            Text(
                preview, style = AqType.forText(preview, AqType.rowSubtitle), color = Aq.muted,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(8.dp))
        // A missing last message or a time of 0 hides the "ago" label, because only positive times
        // are shown.
        val at = conversation.lastMessage?.atMs ?: 0L
        if (at > 0L) {
            Text(Fmt.ago(at), style = AqType.meta, color = Aq.warningText)
        }
    }
}

/**
 * A shortcut tile built from a HomeShortcutItem: its title is also the click label for
 * accessibility services, and title and subtitle are each cut to one line. The shadow is applied
 * first, then the clip, background and click, so the ripple keeps the card shape; heightIn(min =
 * 96.dp) keeps the tiles at least that tall.
 */
@Composable
internal fun HomeShortcutTile(item: HomeShortcutItem, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .aqShadow(AqElevation.E1, AqShapes.card)
            .clip(AqShapes.card)
            .background(Aq.surface2)
            .clickable(onClickLabel = item.title, role = Role.Button, onClick = item.onClick)
            .heightIn(min = 96.dp)
            .padding(14.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        AqIconTile(icon = item.icon, tone = item.tone, size = 36.dp)
        Spacer(Modifier.height(10.dp))
        Text(item.title, style = AqType.rowTitleStrong, color = Aq.text,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(item.subtitle, style = AqType.rowSubtitle, color = Aq.muted,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Bar chart of the per-day counts, animated in, the last day highlighted and the weekday under each bar. */
@Composable
internal fun HomeWeekChart(days: List<DayCount>) {
    // Same one-shot grow-in as the sparkline: drawn flips after the first composition and every
    // bar grows from 0 to its full height.
    var drawn by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { drawn = true }
    val progress by animateFloatAsState(
        targetValue = if (drawn) 1f else 0f, animationSpec = AqMotion.slow(), label = "homeBars",
    )
    // Largest day count, at least 1.
    var maxCount = 1
    for (d in days) {
        if (d.count > maxCount) maxCount = d.count
    }
    val barHeight = 96.dp
    val trackColor = Aq.accentSoft
    val fillBrush = Aq.bubbleOwnBrush
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
        // Each day gets an equal weighted column, and the last one in the list is highlighted in
        // the count, the bar brush and the label.
        days.forEachIndexed { index, d ->
            val isLast = index == days.size - 1
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    "${d.count}",
                    style = AqType.caption,
                    color = if (isLast) Aq.accentText else Aq.textMuted,
                )
                Spacer(Modifier.height(4.dp))
                // The bar fills its 96 dp canvas from the bottom; the top offset is the canvas
                // height minus the animated bar height.
                Canvas(Modifier.width(24.dp).height(barHeight)) {
                    // Zero days get a 4% stub and positive days at least 8%. With a maximum of 50,
                    // a count of 2 is 0.04 raised to 0.08, which is 7.68 dp of the 96 dp canvas,
                    // while 0 gives 3.84 dp.
                    val frac = if (d.count <= 0) 0.04f else
                        (d.count.toFloat() / maxCount).coerceAtLeast(0.08f)
                    val full = size.height * frac
                    val now = full * progress
                    val top = size.height - now
                    val r = CornerRadius(8.dp.toPx(), 8.dp.toPx())
                    // The last bar uses the own-bubble brush and the others use the soft accent
                    // colour.
                    if (isLast) {
                        drawRoundRect(fillBrush, Offset(0f, top), Size(size.width, now), r)
                    } else {
                        drawRoundRect(trackColor, Offset(0f, top), Size(size.width, now), r)
                    }
                }
                Spacer(Modifier.height(6.dp))
                // The label is the short weekday name; on a parse failure homeWeekdayLabel falls
                // back to the last five characters of the date string.
                Text(
                    homeWeekdayLabel(d.date),
                    style = if (isLast) AqType.subhead else AqType.caption,
                    color = if (isLast) Aq.accentText else Aq.muted,
                    maxLines = 1,
                )
            }
        }
    }
}

/** A team announcement card. */
@Composable
internal fun HomeAnnouncementCard(a: Announcement, expanded: Boolean, onClick: () -> Unit) {
    // The caller owns the expanded flag and the onClick, so tapping the card only reports the tap
    // here.
    AqCard(onClick = onClick) {
        Row(verticalAlignment = Alignment.Top) {
            AqIconTile(icon = AqIcons3.megaphone, tone = AqTone.Secondary, size = 40.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // A blank title falls back to "Announcement", and expanding allows up to five
                // title lines instead of one.
                Text(
                    a.title.ifBlank { "Announcement" },
                    style = AqType.headline, color = Aq.text,
                    maxLines = if (expanded) 5 else 1, overflow = TextOverflow.Ellipsis,
                )
                // The parsed time is only listed when it is greater than 0.
                val cat = Fmt.parseIso(a.createdAt)
                // The byline joins whichever of author and time are present with a middle dot;
                // with neither, the line is left out.
                val sub = buildList {
                    if (!a.createdByName.isNullOrBlank()) add(a.createdByName ?: "")
                    if (cat > 0) add(Fmt.listTime(cat))
                }
                if (sub.isNotEmpty()) {
                    Text(sub.joinToString(" \u00b7 "), style = AqType.caption, color = Aq.textMuted)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(
            a.body,
            style = AqType.forText(a.body, AqType.callout),
            color = Aq.text,
            maxLines = if (expanded) Int.MAX_VALUE else 3,
            overflow = TextOverflow.Ellipsis,
        )
        // "Read more" shows only while collapsed and when the body is longer than 120 characters;
        // it has no handler of its own, so the card's onClick does the expanding.
        if (!expanded && a.body.length > 120) {
            Text(
                "Read more",
                style = AqType.subhead, color = Aq.accentText,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
    }
}

// ---------- Small helpers (greeting / formatting) ----------

private fun homeGreetingForNow(): String {
    // Device-local hour from 0 to 23: hours up to 11 give morning, 12 to 16 afternoon, and 17
    // onward evening.
    val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    return when { h < 12 -> "Good morning"; h < 17 -> "Good afternoon"; else -> "Good evening" }
}

/**
 * The pattern gives the full weekday, the day number and the full month name in the device locale;
 * any formatting exception gives an empty line.
 */
private fun homeDateLine(): String = try {
    LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.getDefault()))
} catch (_: Exception) { "" }

/**
 * Only exactly 1 takes the singular; 0 and 2 both read "messages".
 */
private fun homeMessagesToday(count: Int) = if (count == 1) "1 message today" else "$count messages today"
internal fun homeCustomersText(count: Int) = if (count == 1) "1 customer" else "$count customers"

/**
 * Null or negative seconds show an en dash. Otherwise: 45 gives "45s", 120 gives "2m", 125 gives
 * "2m 5s", 3600 gives "1h", and 3725 gives "1h 2m", where 3725 % 3600 = 125 and 125 / 60 = 2.
 * Leftover seconds are dropped once the value reaches an hour.
 */
private fun homeFmtReply(sec: Int?): String {
    if (sec == null || sec < 0) return "\u2013"
    return when {
        sec < 60 -> "${sec}s"
        sec < 3600 -> { val m = sec / 60; val s = sec % 60; if (s == 0) "${m}m" else "${m}m ${s}s" }
        else -> { val h = sec / 3600; val m = (sec % 3600) / 60; if (m == 0) "${h}h" else "${h}h ${m}m" }
    }
}

/** Weekday short name from an ISO yyyy-MM-dd date, in the device locale. */
private fun homeWeekdayLabel(date: String): String = try {
    // Any parse or lookup exception falls back to the last five characters of the input string.
    LocalDate.parse(date).dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.getDefault())
} catch (_: Exception) { date.takeLast(5) }

/** Opens the system share sheet on the shareable chat link. */
internal fun homeShareLink(ctx: Context, url: String) {
    // The business name from the stored settings is placed into the message "Chat with <name>
    // here: <url>", and "Share your chat link" is passed as the share sheet's title.
    val business = ctx.app.store.settings.businessName
    ShellIntents.shareText(ctx, "Chat with $business here: $url", "Share your chat link")
}
