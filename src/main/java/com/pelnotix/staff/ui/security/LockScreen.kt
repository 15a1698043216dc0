/*
 * Shows a full-screen lock gate that opens the system credential prompt as soon as it appears and
 * calls onUnlocked only when that prompt returns RESULT_OK. The shared ask lambda builds the
 * prompt intent through SecurityState; a null intent turns appLockEnabled off in the app store and
 * unlocks at once. The same lambda runs from the first LaunchedEffect and from the Unlock button,
 * so a retry goes through that device check again. Failures only set the error text shown as a
 * notice, and Back moves the task to the background instead of revealing what lies underneath.
 * Sign out is reached only through a confirmation dialog.
 */
package com.pelnotix.staff.ui.security

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.getApp
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqBrandMark
import com.pelnotix.staff.ui.theme.AqDialog
import com.pelnotix.staff.ui.theme.AqGhostButton
import com.pelnotix.staff.ui.theme.AqHaptics
import com.pelnotix.staff.ui.theme.AqMotion
import com.pelnotix.staff.ui.theme.AqNotice
import com.pelnotix.staff.ui.theme.AqPrimaryButton
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.theme.ThemeState
import com.pelnotix.staff.ui.theme.aqHeroBackground

/**
 * Auto-lock gate.
 *
 *   - still signed in after lock (lock confirms identity only, never ends the session);
 *   - device check first: if the device can't prompt, the lock is turned off instead of trapping;
 *   - an honest line states the session is still active.
 *
 * The lock itself is the system credential prompt; this screen shows the Pelnotix
 * branding, a clear reason, and a retry — never a lockout.
 */
@Composable
fun LockScreen(onUnlocked: () -> Unit, onSignOut: () -> Unit) {
    val context = LocalContext.current
    // The app store is written only in the branch where the device cannot prompt, which turns
    // appLockEnabled off.
    val store = (context.getApp()).store
    // The host view is kept only so the success branch can play the confirm haptic on it.
    val view = LocalView.current
    // Null means no notice is shown; a refused prompt or a launch exception sets it, and a
    // successful result clears it.
    var error by remember { mutableStateOf<String?>(null) }
    // This flag is true only while the sign-out confirmation dialog at the end of this function is
    // on screen.
    var showSignOut by remember { mutableStateOf(false) }

    // The system credential prompt reports back here; only RESULT_OK unlocks.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            error = null
            AqHaptics.confirm(view)
            onUnlocked()
        } else {
            // Any code other than RESULT_OK, such as a cancel from backing out of the prompt,
            // leaves the lock in place and only shows this message.
            error = "Not unlocked yet. Tap Unlock to try again."
        }
    }

    // FIRST CHECK THE DEVICE: if it can't actually prompt, the lock must never trap.
    val ask = {
        val intent = SecurityState.credentialIntent(
            context,
            title = "Pelnotix Staff",
            description = "Confirm it is you to open your chats.",
        )
        if (intent == null) {
            // Can't verify anyone on this device — unlocking is the honest move.
            store.appLockEnabled = false
            // Because the flag was cleared first, a later lock check that reads appLockEnabled
            // does not bring this screen back for a device that cannot prompt.
            onUnlocked()
        } else {
            try {
                // A launch that throws, for example when no activity can handle the intent, is
                // caught so the screen stays usable and shows a retry message.
                launcher.launch(intent)
            } catch (e: Exception) {
                error = "Could not open the phone lock screen. Try again."
            }
        }
    }

    // AUTO-PRESENT the system lock screen as soon as the lock appears.
    LaunchedEffect(Unit) { ask() }

    // Back inside an app lock must never fall through to the list underneath —
    // it sends the app to the background instead.
    BackHandler(enabled = true) {
        // If findActivity returns null, the press is still consumed, because the handler is always
        // enabled, and nothing else happens.
        SecurityState.findActivity(context)?.moveTaskToBack(true)
    }
    // A cold start frame must not snap in.
    var shown by remember { mutableStateOf(false) }
    // Flipping this after the first frame makes animateFloatAsState animate enter from 0 to 1
    // instead of starting at 1.
    LaunchedEffect(Unit) { shown = true }
    // The enter value drives both the scale and the alpha of the vault box below.
    val enter by animateFloatAsState(
        if (shown) 1f else 0f, animationSpec = AqMotion.fab(), label = "lockEnter",
    )
    // The lock icon is a VAULT: a slow ring breathes around it so the screen is
    // alive even before anyone taps Unlock. Parked when reduced motion is on.
    val breath = rememberInfiniteTransition(label = "lockBreath")
    // The value goes from 0 to 1 over 2200 ms and then back, because of the Reverse repeat mode,
    // so one full breath takes 4400 ms.
    val breathT by breath.animateFloat(
        0f, 1f,
        infiniteRepeatable(
            tween(2200, 0, AqMotion.standard),
            RepeatMode.Reverse,
        ),
        label = "lockBreathValue",
    )
    // The accent colour is read here, during composition, and then used inside the Canvas draw
    // block.
    val accent = Aq.accent

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Aq.sand)
            .aqHeroBackground(true),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = 28.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // THE VAULT: two faint rings breathe around the lock icon.
            // Reduced motion parks it at mid-breath.
            Box(
                modifier = Modifier
                    .size(180.dp)
                    .graphicsLayer {
                        // The scale runs from 0.9 at enter 0 to 1.0 at enter 1; for example,
                        // halfway through, enter 0.5 gives s = 0.95.
                        val s = 0.9f + (0.1f * enter)
                        scaleX = s; scaleY = s; alpha = enter
                    },
                contentAlignment = Alignment.Center,
            ) {
                Canvas(Modifier.size(180.dp)) {
                    // With reduced motion on, t is fixed at 0.5, so both rings are drawn still at
                    // their middle size and alpha.
                    val t = if (ThemeState.reducedMotion) 0.5f else breathT
                    val c = Offset(size.width / 2f, size.height / 2f)
                    // On the 180 dp canvas this is the radius of 90 dp, in pixels.
                    val maxR = size.minDimension / 2f
                    // The outer ring grows and fades as t rises. At t = 0 it has radius 0.74 ×
                    // maxR and alpha 0.16; at t = 1 it has radius 0.94 × maxR and alpha 0.08.
                    drawCircle(
                        color = accent.copy(alpha = 0.08f + (1f - t) * 0.08f),
                        radius = maxR * (0.74f + 0.2f * t),
                        center = c,
                        style = Stroke(width = 2.dp.toPx()),
                    )
                    // The inner ring moves in the opposite phase. At t = 0 it has radius 0.68 ×
                    // maxR and alpha 0.05; at t = 1 it shrinks to 0.6 × maxR and brightens to
                    // alpha 0.10.
                    drawCircle(
                        color = accent.copy(alpha = 0.05f + t * 0.05f),
                        radius = maxR * (0.6f + (1f - t) * 0.08f),
                        center = c,
                        style = Stroke(width = 1.5.dp.toPx()),
                    )
                }
                // This inner Box wraps the 88 dp mark, so the badge aligns to the mark's corner
                // rather than to the 180 dp vault.
                Box(contentAlignment = Alignment.TopStart) {
                AqBrandMark(size = 88.dp)
                // The badge's 3 dp border is drawn in Aq.sand, the same colour as the screen
                // background, so it separates the badge from the mark.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .offset(x = 12.dp, y = 12.dp) // nudge the badge off the mark's corner
                        .size(40.dp)
                        .background(if (Aq.isDark) Aq.surfaceRaised else Aq.surface, CircleShape)
                        .border(3.dp, Aq.sand, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon is decorative, so it has no content description.
                    Icon(AqIcons3.lock, null, modifier = Modifier.size(20.dp), tint = Aq.accentText)
                }
                }
            }

            Spacer(Modifier.height(18.dp))
            Text(
                text = "Pelnotix is locked",
                style = AqType.title,
                color = Aq.text,
                textAlign = TextAlign.Center,
                modifier = Modifier.semantics { heading() },
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = "Use your phone's screen lock to open your chats.",
                style = AqType.callout,
                color = Aq.muted,
                textAlign = TextAlign.Center,
                modifier = Modifier.widthIn(max = 320.dp),
            )

            // The error state is copied into a local value so the null check can smart-cast it
            // before it is passed to the notice.
            val err = error
            if (err != null) {
                Spacer(Modifier.height(16.dp))
                AqNotice(
                    text = err,
                    modifier = Modifier.widthIn(max = 420.dp),
                )
            }

            Spacer(Modifier.height(30.dp))
            // A retry calls the same ask lambda, so on a device that cannot prompt, pressing
            // Unlock also turns the lock off and unlocks.
            AqPrimaryButton(
                text = "Unlock",
                onClick = ask,
                modifier = Modifier.fillMaxWidth().widthIn(max = 420.dp),
                icon = AqIcons3.lock,
            )
            Spacer(Modifier.height(6.dp))
            // This button only opens the confirmation dialog; it does not sign out by itself.
            AqGhostButton(
                text = "Sign out instead",
                onClick = { showSignOut = true },
                tint = Aq.muted,
            )
            Spacer(Modifier.height(18.dp))

            // The honest line: this lock never ends your session.
            Row(
                modifier = Modifier.widthIn(max = 340.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Icon(
                    AqIcons3.shieldCheck,
                    contentDescription = null,
                    tint = Aq.successText,
                    modifier = Modifier.padding(top = 1.dp).size(18.dp),
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = "You are still signed in. Unlocking only confirms it is you.",
                    style = AqType.rowSubtitle,
                    color = Aq.muted,
                )
            }
        }
    }

    // Confirming hides the dialog before calling onSignOut; dismissing only hides it and leaves
    // the lock in place.
    if (showSignOut) {
        AqDialog(
            onDismiss = { showSignOut = false },
            title = "Sign out?",
            body = "You will need your email and password to sign in again.",
            confirmLabel = "Sign out",
            onConfirm = {
                showSignOut = false
                onSignOut()
            },
            destructive = true,
        )
    }
}
