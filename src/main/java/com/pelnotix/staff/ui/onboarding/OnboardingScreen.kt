/*
 * Runs first-launch onboarding as two stages inside one screen: a three-slide swipe carousel, then
 * a primer that checks notification and background-activity settings. The carousel's Skip and Get
 * started buttons both go through skip. Skip sets store.onboardingDone and flips the saveable
 * showPrimer flag, which swaps the carousel for OnboardingPrimer. The primer's button calls
 * finish, which sets the flag again and hands control to onDone. System back walks this path in
 * reverse: from the primer to the carousel, then one slide at a time. The primer re-reads both
 * settings from the system on every resume and after each permission result.
 */
package com.pelnotix.staff.ui.onboarding

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.pelnotix.staff.getApp
import com.pelnotix.staff.push.NotifFix
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqBrandMark
import com.pelnotix.staff.ui.theme.AqElevation
import com.pelnotix.staff.ui.theme.AqGhostButton
import com.pelnotix.staff.ui.theme.AqHaptics
import com.pelnotix.staff.ui.theme.AqIconTile
import com.pelnotix.staff.ui.theme.AqIllustration
import com.pelnotix.staff.ui.theme.AqIllustrationImage
import com.pelnotix.staff.ui.theme.AqMotion
import com.pelnotix.staff.ui.theme.AqPrimaryButton
import com.pelnotix.staff.ui.theme.AqSecondaryButton
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqTag
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.theme.aqCard
import com.pelnotix.staff.ui.theme.aqHeroBackground
import com.pelnotix.staff.ui.theme.aqShadow
import kotlin.math.abs
import kotlinx.coroutines.launch

// ─── Onboarding ─────────────────────────────────────────────────────────────────
// A brand intro carousel with continue + skip, then a notification /
// background-activity primer. Sets onboardingDone so it is not shown again.

/** One intro slide's copy. */
private class OnboardingPage(val title: String, val body: String)

/**
 * The pager's page count, the "n of m" counter and the dots all take their size from this list. It
 * must not be empty, because coerceIn(0, size - 1) below would then get a maximum under its
 * minimum and throw.
 */
private val ONBOARDING_PAGES = listOf(
    OnboardingPage(
        "Every customer chat in one place",
        "Customers and group chats in one list. Reply with text, photos, voice notes and files.",
    ),
    OnboardingPage(
        "Groups and channels with privacy you control",
        "Bring customers and staff together, and choose who sees whom and who can send.",
    ),
    OnboardingPage(
        "You stay signed in until you sign out",
        "No surprise sign-outs. New to a team? Open the join link from your business to create your account.",
    ),
)

/**
 * The caller owns navigation: onDone is invoked only from the primer's button via finish, after
 * onboardingDone has been written.
 */
@Composable
fun OnboardingScreen(onDone: () -> Unit) {
    val ctx = LocalContext.current
    /**
     * This shared app store is written here; store.onboardingDone is set to true by both skip and
     * finish.
     */
    val store = ctx.getApp().store
    val view = LocalView.current
    val scope = rememberCoroutineScope()

    val pages = ONBOARDING_PAGES
    /**
     * The count is read through a lambda, so the pager always reflects the list's current size.
     */
    val pagerState = rememberPagerState(initialPage = 0, pageCount = { pages.size })

    // Under RTL the parallax drift is mirrored so it follows the swipe.
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    /**
     * This multiplies the slides' translationX, so each slide's drift points the same way as the
     * swipe in either layout direction.
     */
    val parallaxSign = if (rtl) -1f else 1f

    // The notification/background primer, shown after the intro slides.
    var showPrimer by rememberSaveable { mutableStateOf(false) }

    // Skip the intro slides and jump to the permission primer.
    val skip: () -> Unit = {
        store.onboardingDone = true
        showPrimer = true
    }
    // Mark onboarding done and reveal the app.
    val finish: () -> Unit = {
        store.onboardingDone = true
        onDone()
    }

    // Fire a small tick haptic on each page change.
    val lastPage = remember { mutableIntStateOf(0) }
    /**
     * The effect restarts whenever currentPage changes. The lastPage guard stops a tick on the
     * first run, where both values are 0.
     */
    LaunchedEffect(pagerState.currentPage) {
        if (pagerState.currentPage != lastPage.intValue) {
            lastPage.intValue = pagerState.currentPage
            AqHaptics.tick(view)
        }
    }

    // System back while the permission primer is up steps back to the
    // intro carousel rather than exiting out of setup altogether.
    BackHandler(enabled = showPrimer) { showPrimer = false }

    // Back inside the carousel steps to the previous page instead of
    // exiting the whole onboarding.
    BackHandler(enabled = !showPrimer && pagerState.currentPage > 0) {
        // Each back press animates one page left. On page 0 with the primer hidden, neither
        // handler is enabled, so back falls through to the system default. The two enabled
        // conditions exclude each other, so at most one handler is active at a time.
        scope.launch { pagerState.animateScrollToPage(pagerState.currentPage - 1) }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Aq.sand)
            .aqHeroBackground(true)
    ) {
        // ── Permission primer ──────────────────────────────────────────────
        // Shares this screen's hero background.
        if (showPrimer) {
            // The primer is drawn over the same hero background. Its onDone is finish, so leaving
            // the primer is the only route to the outer onDone.
            OnboardingPrimer(onDone = finish)
            // Returning here means the carousel is not composed while the primer shows. pagerState
            // lives in the outer function, so pressing back from the primer returns to the slide
            // the user left.
            return@Box
        }
        // The clamp keeps the index valid for pages[current] and the counter even if the pager
        // reports a page outside the list.
        val current = pagerState.currentPage.coerceIn(0, pages.size - 1)
        val isLastPage = current == pages.size - 1

        Column(Modifier.fillMaxSize()) {
            // ── Top bar: brand wordmark + page counter ──────────────────────
            Row(
                Modifier
                    .fillMaxWidth()
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .height(60.dp)
                    .padding(horizontal = 20.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AqBrandMark(size = 34.dp)
                Spacer(Modifier.width(10.dp))
                Text("Relaydesk", style = AqType.headline, color = Aq.text, maxLines = 1)
                Spacer(Modifier.weight(1f))
                // The counter is one-based: index 1 shows "2 of 3".
                Text(
                    "${current + 1} of ${pages.size}",
                    style = AqType.caption,
                    color = Aq.textMuted,
                )
            }

            // ── Hero scenes as a swipe deck ────────────────────────────────────
            // Each page drifts, fades and scales with the swipe offset.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxWidth().weight(1f),
            ) { page ->
                Box(
                    Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            // off is this slide's distance from the settled position, in pages.
                            // Example: currentPage 1 with offset fraction 0.3 gives off 0.3 for
                            // slide 1, which then drifts 36dp, has alpha 0.79 and scale 0.976.
                            // Slide 2 gets off −0.7, so it drifts −84dp, has alpha 0.51 and scale
                            // about 0.944.
                            val off =
                                pagerState.currentPage - page + pagerState.currentPageOffsetFraction
                            // Only fade and scale use the clamped value, so any slide a full page
                            // or more away stays at alpha 0.3 and scale 0.92. The drift uses the
                            // unclamped off.
                            val a = abs(off).coerceIn(0f, 1f)
                            translationX = off * 120.dp.toPx() * parallaxSign
                            alpha = 1f - 0.7f * a
                            val s = 1f - 0.08f * a
                            scaleX = s; scaleY = s
                        },
                    contentAlignment = Alignment.Center,
                ) { OnboardingScene(page, pagerState.currentPage == page) }
            }

            // ── Copy + dots + CTAs ───────────────────────────────────────────
            Column(
                Modifier
                    .fillMaxWidth()
                    .aqShadow(AqElevation.E3, AqShapes.sheet)
                    .clip(AqShapes.sheet)
                    .background(Aq.surface)
                    .padding(horizontal = 24.dp),
            ) {
                Spacer(Modifier.height(26.dp))

                // Title + body, fading and sliding with the page offset.
                Column(
                    Modifier.fillMaxWidth().graphicsLayer {
                        // The pager keeps the offset fraction within ±0.5 of currentPage, so the
                        // copy reaches alpha 0 at the midpoint, just as current switches to the
                        // next page's text. At 0.25 the copy sits at alpha 0.5, shifted 3.5dp
                        // down.
                        val a = abs(pagerState.currentPageOffsetFraction)
                        alpha = (1f - 2f * a).coerceIn(0f, 1f)
                        translationY = 14.dp.toPx() * a
                    }
                ) {
                    // minLines = 2 on the title and the body keeps the sheet's height steady when
                    // one page's copy is shorter than another's.
                    Text(
                        pages[current].title,
                        style = AqType.title,
                        color = Aq.text,
                        minLines = 2,
                        modifier = Modifier.semantics { heading() },
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        pages[current].body,
                        style = AqType.callout,
                        color = Aq.muted,
                        minLines = 2,
                    )
                }

                Spacer(Modifier.height(20.dp))

                OnboardingDots(pages.size, current)

                Spacer(Modifier.height(20.dp))

                // CTAs. Skip is hidden on the last page, where the primary
                // button leads on to the primer.
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // isLastPage removes Skip, so on the final page the primary button is the only
                    // way forward.
                    if (!isLastPage) {
                        AqGhostButton(text = "Skip", onClick = skip, tint = Aq.muted)
                        Spacer(Modifier.width(12.dp))
                    }
                    AqPrimaryButton(
                        text = if (isLastPage) "Get started" else "Continue",
                        onClick = {
                            if (isLastPage) {
                                // The last page goes through skip, not finish, so the primer is
                                // always shown before onDone.
                                skip()
                            } else {
                                // current + 1 stays in range here, because this branch runs only
                                // when current is not the last index.
                                scope.launch { pagerState.animateScrollToPage(current + 1) }
                            }
                        },
                        modifier = Modifier.weight(1f),
                    )
                }

                // The navigation-bar inset padding and the 20dp height add together, so the
                // buttons sit 20dp above the system bar.
                Spacer(Modifier.windowInsetsPadding(WindowInsets.navigationBars).height(20.dp))
            }
        }
    }
}

// ─── Dots (animated) ────────────────────────────────────────────────────────────

@Composable
private fun OnboardingDots(count: Int, current: Int) {
    // The row is announced as one phrase: with count 3 and current 0 it reads "Page 1 of 3".
    Row(
        Modifier.semantics { contentDescription = "Page ${current + 1} of $count" },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        repeat(count) { i ->
            val active = i == current
            // Each dot keeps its own width animation, tied to its position in repeat. When current
            // moves, the old dot shrinks from 24dp to 8dp while the new one grows.
            val w by animateDpAsState(
                targetValue = if (active) 24.dp else 8.dp,
                animationSpec = AqMotion.fab(), label = "onboardingDot",
            )
            Box(
                Modifier
                    .size(w, 8.dp)
                    .background(if (active) Aq.accent else Aq.border, AqShapes.pill)
            )
        }
    }
}

// ─── Primer ─────────────────────────────────────────────────────────────────────
// Notification + background-activity status refresh on resume so returning
// from the system permission/settings screen shows the real result.

private fun onboardingNotificationsOn(ctx: Context): Boolean =
    try {
        // Below API 33 there is no runtime permission, so only the app-level switch is read. On 33
        // and above, a missing POST_NOTIFICATIONS grant gives false at once. A granted permission
        // still falls through to areNotificationsEnabled, which also reflects the user's settings
        // switch.
        when {
            Build.VERSION.SDK_INT >= 33 &&
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED -> false
            else -> NotificationManagerCompat.from(ctx).areNotificationsEnabled()
        }
    } catch (e: Exception) {
        // Any exception during the check reports notifications as on, so the step then shows its
        // Allowed tag.
        true
    }

/**
 * This is true when the system exempts the package from battery optimization. A failure, including
 * a cast failure, gives false, so the step keeps its Allow button.
 */
private fun onboardingBatteryFree(ctx: Context): Boolean =
    try {
        (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .isIgnoringBatteryOptimizations(ctx.packageName)
    } catch (e: Exception) {
        false
    }

@Composable
private fun OnboardingPrimer(onDone: () -> Unit) {
    val ctx = LocalContext.current
    // Both checks below are keyed on this counter, so each increment re-reads the system state on
    // the next composition.
    val refresh = remember { mutableIntStateOf(0) }
    val notificationsOn = remember(refresh.intValue) { onboardingNotificationsOn(ctx) }
    val batteryFree = remember(refresh.intValue) { onboardingBatteryFree(ctx) }

    // Re-check both grants whenever we return from a system dialog/screen.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { refresh.intValue += 1 }

    // The callback bumps the counter whether or not the permission was granted; the real state is
    // then read back from the system.
    val permLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { refresh.intValue += 1 }

    // Gentle entrance for the illustration.
    var shown by remember { mutableStateOf(false) }
    // shown is false for the first composition and true right after, so enter animates from 0 to 1
    // once when the primer appears.
    LaunchedEffect(Unit) { shown = true }
    val enter by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = AqMotion.fab(), label = "primerEnter",
    )

    Column(
        Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(8.dp))

        // Hero illustration with a soft scale-in.
        AqIllustrationImage(
            AqIllustration.Onboarding4,
            Modifier.graphicsLayer {
                // enter 0 gives scale 0.9 and alpha 0; enter 0.5 gives scale 0.95 and alpha 0.5;
                // enter 1 gives full size and full opacity.
                scaleX = 0.9f + 0.1f * enter; scaleY = 0.9f + 0.1f * enter; alpha = enter
            },
            width = 220.dp,
            height = 165.dp,
        )

        Spacer(Modifier.height(16.dp))

        Text(
            "Stay in the loop",
            style = AqType.title,
            color = Aq.text,
            textAlign = TextAlign.Center,
            modifier = Modifier.semantics { heading() },
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "Two quick settings make sure a customer's message rings on your phone.",
            style = AqType.callout,
            color = Aq.muted,
            textAlign = TextAlign.Center,
            modifier = Modifier.widthIn(max = 360.dp),
        )

        Spacer(Modifier.height(22.dp))

        OnboardingStep(
            icon = AqIcons3.bell,
            title = "Notifications",
            body = "Shows a message with sound when a customer writes.",
            granted = notificationsOn,
            actionLabel = "Allow",
            onAction = {
                if (Build.VERSION.SDK_INT >= 33) {
                    // If launching the permission request throws, the button opens
                    // NotifFix.appNotificationSettings instead. The counter is then refreshed by
                    // the resume effect when the user comes back.
                    try { permLauncher.launch(Manifest.permission.POST_NOTIFICATIONS) }
                    catch (e: Exception) { NotifFix.appNotificationSettings(ctx) }
                } else NotifFix.appNotificationSettings(ctx)
            },
        )
        Spacer(Modifier.height(12.dp))
        // Unlike the notification step, this action has no result callback; its status updates
        // only through the ON_RESUME refresh.
        OnboardingStep(
            icon = AqIcons3.zap,
            title = "Background activity",
            body = "Some phones close apps to save power. Allowing Relaydesk keeps messages arriving.",
            granted = batteryFree,
            actionLabel = "Allow",
            onAction = { NotifFix.batteryExemption(ctx) },
        )

        Spacer(Modifier.height(16.dp))

        Row(
            Modifier.fillMaxWidth().widthIn(max = 440.dp).padding(horizontal = 6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Icon(
                AqIcons3.info, contentDescription = null, tint = Aq.textMuted,
                modifier = Modifier.padding(top = 1.dp).size(18.dp),
            )
            Spacer(Modifier.width(10.dp))
            Text(
                "You can check all of this again any time in Me, then Notification health.",
                style = AqType.rowSubtitle,
                color = Aq.muted,
                modifier = Modifier.weight(1f),
            )
        }

        Spacer(Modifier.height(24.dp))
        // Only the notification state changes the label. Both labels call onDone, so the primer
        // never blocks leaving onboarding.
        AqPrimaryButton(
            text = if (notificationsOn) "Continue" else "Maybe later",
            onClick = onDone,
            modifier = Modifier.fillMaxWidth().widthIn(max = 440.dp),
        )
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * granted sets the tile tone and swaps the action button for an Allowed tag, so onAction can only
 * be triggered while the setting is off.
 */
@Composable
private fun OnboardingStep(
    icon: ImageVector,
    title: String,
    body: String,
    granted: Boolean,
    actionLabel: String,
    onAction: () -> Unit,
) {
    // fillMaxWidth followed by widthIn(max = 440.dp) fills narrow screens but caps the card width
    // on wide ones, matching the tip row and the button.
    Row(
        Modifier
            .fillMaxWidth()
            .widthIn(max = 440.dp)
            .aqCard(AqShapes.card)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AqIconTile(
            icon, tone = if (granted) AqTone.Success else AqTone.Warning, size = 42.dp,
        )
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(title, style = AqType.headline, color = Aq.text)
            Spacer(Modifier.height(2.dp))
            Text(body, style = AqType.rowSubtitle, color = Aq.muted)
        }
        Spacer(Modifier.width(12.dp))
        if (granted) AqTag("Allowed", tone = AqTone.Success)
        else AqSecondaryButton(actionLabel, onAction, compact = true)
    }
}
