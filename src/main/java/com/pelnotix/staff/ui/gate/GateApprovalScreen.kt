/*
 * Shows the waiting-for-approval gate and re-checks approval through the view model until a check
 * succeeds. A check is started on each resume, on a 30-second tick while resumed, and from the
 * button, and every path calls the latest onCheckAgain as the success callback. The view model's
 * checking flag and last check time drive the button and caption. Its toast flow feeds a snackbar
 * host owned by this screen. Signing out goes through a confirmation dialog before onSignOut is
 * called.
 */
package com.pelnotix.staff.ui.gate

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelnotix.staff.app
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqDialog
import com.pelnotix.staff.ui.theme.AqGhostButton
import com.pelnotix.staff.ui.theme.AqHaptics
import com.pelnotix.staff.ui.theme.AqMotion
import com.pelnotix.staff.ui.theme.AqPrimaryButton
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqSnackbarHost
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.theme.aqCard
import com.pelnotix.staff.ui.theme.aqHeroBackground
import com.pelnotix.staff.util.Fmt
import kotlinx.coroutines.delay

/**
 * Staff gate shown while the account waits for the owner's approval.
 *
 * The screen pads for the system bars itself and hosts its own snackbar.
 *
 * The check fires on resume and every 30 s while the screen is resumed, with a "Check again"
 * button for anyone who doesn't want to wait for the next poll. [onCheckAgain] runs once a check
 * finds the account approved.
 */
@Composable
fun GateApprovalScreen(
    onCheckAgain: () -> Unit,
    onSignOut: () -> Unit,
    model: GateApprovalViewModel = viewModel(),
) {
    val view = LocalView.current
    // The account comes from the app store's flow and may be null before it loads, so every read
    // below goes through safe calls.
    val accountState = LocalContext.current.app.store.accountFlow.collectAsStateWithLifecycle()
    val account = accountState.value
    val host = remember { SnackbarHostState() }
    // The effects below are launched once, so they read the latest onCheckAgain through this state.
    val onApprovedState = rememberUpdatedState(onCheckAgain)
    var confirmingSignOut by remember { mutableStateOf(false) }

    // Toasts are collected for as long as the screen is composed. Because showSnackbar suspends
    // until the snackbar leaves, each toast waits for the previous one instead of replacing it.
    LaunchedEffect(Unit) {
        model.toasts.collect { host.showSnackbar(it) }
    }
    // This fires on every ON_RESUME, including the first one after the screen appears. It passes
    // false, where the button passes true.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        model.check(false) { onApprovedState.value() }
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The loop lives as long as the composition, and its delay keeps running while paused. For
    // example, pausing at 10 s and resuming at 50 s gives the resume check at once, then another
    // at the 60 s tick.
    LaunchedEffect(Unit) {
        while (true) {
            delay(30_000)
            // Ticks that land while the screen is only started or paused are skipped rather than
            // queued.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                model.check(false) { onApprovedState.value() }
            }
        }
    }

    // A missing account, business or name, or a blank name such as "  ", all fall back to "The
    // business".
    val businessName = account?.business?.name?.takeIf { it.isNotBlank() } ?: "The business"
    // Zero or less is treated as never checked, which chooses the caption without a time.
    val lastCheckedAt = model.lastCheckedAt

    Box(Modifier.fillMaxSize().background(Aq.sand)) {
        // The system-bar padding comes after verticalScroll, so the inset space is part of the
        // scrolled content.
        Column(
            Modifier
                .fillMaxSize()
                .aqHeroBackground()
                .verticalScroll(rememberScrollState())
                .windowInsetsPadding(WindowInsets.systemBars)
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(56.dp))

            GatePulse(icon = AqIcons3.clock)
            Spacer(Modifier.height(28.dp))

            Text(
                "Waiting for approval", style = AqType.title, color = Aq.text,
                textAlign = TextAlign.Center,
                modifier = Modifier.semantics { heading() },
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "$businessName will review your request. You'll get a notification when you're approved.",
                style = AqType.body, color = Aq.muted, textAlign = TextAlign.Center,
                modifier = Modifier.widthIn(max = 360.dp),
            )

            Spacer(Modifier.height(28.dp))
            Column(Modifier.fillMaxWidth().widthIn(max = 440.dp).aqCard(AqShapes.card).padding(vertical = 8.dp)) {
                GateStep(
                    AqIcons3.checkCircle, "Account created",
                    "You can sign in with your email and password.", done = true,
                )
                GateStep(
                    AqIcons3.clock, "The owner reviews your request",
                    "Usually the same day.", done = false,
                )
                GateStep(
                    AqIcons3.chats, "Start chatting",
                    "Your chats open right after the approval.", done = false, last = true,
                )
            }

            Spacer(Modifier.height(28.dp))
            AqPrimaryButton(
                if (model.checking) "Checking" else "Check again",
                onClick = {
                    AqHaptics.tap(view)
                    model.check(true) { onApprovedState.value() }
                },
                modifier = Modifier.fillMaxWidth().widthIn(max = 440.dp),
                loading = model.checking,
                icon = AqIcons3.refresh,
            )
            Spacer(Modifier.height(8.dp))
            // When a time exists, the caption shows it in place of the 30-second explanation.
            Text(
                if (lastCheckedAt > 0) "Last checked at ${Fmt.clock(lastCheckedAt)} · checks again by itself"
                else "Checks again by itself every 30 seconds",
                style = AqType.caption, color = Aq.textMuted, textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(20.dp))
            AqGhostButton(
                "Sign out",
                onClick = { confirmingSignOut = true },
                icon = AqIcons3.logout,
                tint = Aq.muted,
            )
            Spacer(Modifier.height(24.dp))
        }

        // The host sits in the outer Box, outside the scrolling column, so snackbars stay pinned
        // above the navigation bar while the content scrolls.
        AqSnackbarHost(host, modifier = Modifier.align(Alignment.BottomCenter).windowInsetsPadding(WindowInsets.systemBars).padding(bottom = 12.dp))
    }

    // The flag uses plain remember, so an open dialog does not survive activity recreation.
    if (confirmingSignOut) {
        AqDialog(
            onDismiss = { confirmingSignOut = false },
            title = "Sign out?",
            body = "Your request stays with the owner. Sign in again later to see if you were approved.",
            confirmLabel = "Sign out",
            destructive = true,
            onConfirm = {
                confirmingSignOut = false
                onSignOut()
            },
        )
    }
}

/**
 * The pending hero's pulse — a ring expanding out of the accent disc and fading as it goes.
 * Gated on [AqMotion.reduced]: with reduced motion it holds a steady partial ring rather than
 * animating.
 */
@Composable
private fun GatePulse(icon: ImageVector) {
    val reduced = AqMotion.reduced
    // The transition keeps running under reduced motion. Its value is simply ignored below.
    val t by rememberInfiniteTransition(label = "gatePulse").animateFloat(
        0f, 1f, infiniteRepeatable(tween(1800, easing = LinearEasing), RepeatMode.Restart), label = "gatePulseProgress",
    )
    // At the fixed 0.35, the ring sits at scale 0.818 (about 121 dp) with alpha 0.65.
    val progress = if (reduced) 0.35f else t
    Box(Modifier.size(148.dp), contentAlignment = Alignment.Center) {
        Box(
            Modifier
                .size(148.dp)
                .graphicsLayer {
                    // With progress 0 the ring is 0.72 × 148 ≈ 106.6 dp at full alpha, just
                    // outside the 104 dp disc. With progress 1 it reaches the full 148 dp at alpha
                    // 0, then restarts.
                    val s = 0.72f + 0.28f * progress
                    // Scaling happens in the graphics layer, so the Box keeps its 148 dp layout
                    // size and the pulse never moves the content around it.
                    scaleX = s; scaleY = s
                    alpha = 1f - progress
                }
                .clip(CircleShape)
                .background(Aq.accentSoft),
        )
        // Three centred layers: the 104 dp accent disc, a 72 dp inner disc and the 34 dp icon. The
        // icon has no description because the heading text carries the meaning.
        Box(Modifier.size(104.dp).clip(CircleShape).background(Aq.accentSoft), contentAlignment = Alignment.Center) {
            Box(Modifier.size(72.dp).clip(CircleShape).background(Aq.surface2), contentAlignment = Alignment.Center) {
                Icon(icon, null, Modifier.size(34.dp), Aq.accentText)
            }
        }
    }
}

/**
 * One line of the "what happens next" card — a status disc with a title and a one-line
 * explanation to its right, followed by a divider unless it is the last line.
 */
@Composable
private fun GateStep(icon: ImageVector, title: String, subtitle: String, done: Boolean, last: Boolean = false) {
    Row(
        Modifier
            .fillMaxWidth()
            // TalkBack reads the disc, title and subtitle as ONE sentence instead of three fragments.
            .semantics(mergeDescendants = true) {}
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Done lines get the success colours on both the disc and the icon. Pending lines use the
        // sunken surface and muted tint.
        Box(
            Modifier.size(34.dp).clip(CircleShape).background(if (done) Aq.successTint else Aq.surfaceSunken),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, null, Modifier.size(18.dp), if (done) Aq.successText else Aq.muted) }
        Spacer(Modifier.width(14.dp))
        // The weight lets the text take the remaining row width and wrap, instead of pushing past
        // the card edge.
        Column(Modifier.weight(1f)) {
            Text(title, style = AqType.rowTitle, color = Aq.text)
            Text(subtitle, style = AqType.rowSubtitle, color = Aq.muted)
        }
    }
    // The 64 dp inset equals 16 dp padding + 34 dp disc + 14 dp spacer, so the divider starts
    // under the text column. It sits outside the merged Row, so TalkBack does not read it.
    if (!last) Box(Modifier.fillMaxWidth().padding(start = 64.dp).height(1.dp).background(Aq.divider))
}
