/*
 * Builds the app-lock and privacy settings screen: a status card, the lock switch, a relock-delay
 * choice, a screenshot switch and a device note. SecuritySettingsScreen reads its starting values
 * from the store once. It keeps them in local Compose state, and on each change it writes through
 * SecurityState or the store and then updates the local copy, so the UI redraws. Turning the lock
 * off goes through a system credential screen whose result comes back to confirmLauncher, and the
 * saveable pendingDisable flag ties that launch to its result. SecurityStatusCard draws one of
 * three looks from a lock state derived from lockEnabled and noCredential.
 */
package com.pelnotix.staff.ui.security

import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.app
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqElevation
import com.pelnotix.staff.ui.theme.AqHaptics
import com.pelnotix.staff.ui.theme.AqIconTile
import com.pelnotix.staff.ui.theme.AqMotion
import com.pelnotix.staff.ui.theme.AqNotice
import com.pelnotix.staff.ui.theme.AqRadio
import com.pelnotix.staff.ui.theme.AqSecondaryButton
import com.pelnotix.staff.ui.theme.AqSectionHeader
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqSwitchRow
import com.pelnotix.staff.ui.theme.AqTag
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqTopBar
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.theme.aqCard

/* Security — app lock and privacy.
 *
 * Every control takes effect as soon as it changes, through SecurityState
 * and the store.
 */

private val SECURITY_CHOICES = listOf(
    SecurityChoice(0, "Every time I open the app"),
    SecurityChoice(60, "After 1 minute away"),
    SecurityChoice(300, "After 5 minutes away"),
    SecurityChoice(900, "After 15 minutes away"),
)

/**
 * Entry screen, where onBack is passed straight to the top bar. Every write goes to the store at
 * the moment of change, so nothing needs saving when the screen closes.
 */
@Composable
fun SecuritySettingsScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val store = ctx.app.store
    val view = LocalView.current

    // Plain remember means a recreated screen reads these again from the store, which already
    // holds the latest writes.
    var lockEnabled by remember { mutableStateOf(store.appLockEnabled) }
    var timeoutSec by remember { mutableIntStateOf(store.lockTimeoutSec) }
    var blockShots by remember { mutableStateOf(store.blockScreenshots) }
    // Only a failed attempt to turn the lock on sets this, and only a successful turn-on clears
    // it, so the warning card stays until then or until the screen is recreated.
    var noCredential by remember { mutableStateOf(false) }
    // Saveable so the flag survives activity recreation while the credential screen is in front;
    // without it a RESULT_OK arriving afterwards would be ignored.
    var pendingDisable by rememberSaveable { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }

    // Confirms the user's credential before the lock is switched *off*.
    val confirmLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (pendingDisable) {
            // Only RESULT_OK turns the lock off; a cancel or any other code leaves it on and the
            // switch stays checked.
            if (result.resultCode == android.app.Activity.RESULT_OK) {
                SecurityState.setLockEnabled(store, false)
                lockEnabled = false
            }
        }
        // Cleared whatever the outcome, so a result is only acted on after a fresh launch sets the
        // flag again.
        pendingDisable = false
    }

    // Local helper used only by the status card's button.
    fun openSecuritySettings() {
        // Marks the trip to the system security settings as our own launch.
        SecurityState.markExternalLaunch()
        // Any exception, such as no activity handling the action, falls back to a written
        // instruction instead of crashing.
        try {
            ctx.startActivity(
                Intent(Settings.ACTION_SECURITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (_: Exception) {
            // The message shows inside the App lock card under the switch, because that is the
            // only place it is drawn.
            message = "Open Settings, then Security on your phone and set a screen lock."
        }
    }

    // lockEnabled wins over noCredential, so if both were true the card would show On.
    val lockState = when {
        lockEnabled -> SecurityLockState.On
        noCredential -> SecurityLockState.NeedsScreenLock
        else -> SecurityLockState.Off
    }

    // Outer column paints the background and keeps the top bar fixed while the inner column
    // scrolls.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Aq.sand),
    ) {
        AqTopBar(title = "App lock and privacy", onBack = onBack)

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(top = 4.dp, bottom = 32.dp),
        ) {
            // The card is recomputed from lockState on every recomposition, so it follows the
            // switch at once.
            SecurityStatusCard(lockState, onOpenSecuritySettings = { openSecuritySettings() })

            // ─── App lock ────────────────────────────────────────────────
            SecurityGroup("App lock") {
                // The switch shows lockEnabled, not the user's tap, so it only flips after the
                // code below sets that state.
                AqSwitchRow(
                    label = "Lock the app",
                    checked = lockEnabled,
                    onCheckedChange = { wantOn ->
                        message = null
                        if (wantOn) {
                            // Turning ON needs something to unlock with, so
                            // check that the phone has a screen lock first.
                            if (SecurityState.deviceSecure(ctx)) {
                                // The store is written before local state, so the saved value
                                // never trails what the switch shows.
                                SecurityState.setLockEnabled(store, true)
                                lockEnabled = true
                                noCredential = false
                                AqHaptics.confirm(view)
                            } else {
                                // The lock stays off and the status card moves to the
                                // NeedsScreenLock look with its settings button.
                                noCredential = true
                                AqHaptics.reject(view)
                            }
                        } else {
                            // Turning OFF asks the phone to confirm the user first.
                            val intent = SecurityState.credentialIntent(
                                ctx, "Teamhub Crew", "Confirm it is you to turn the app lock off."
                            )
                            // With no intent returned there is nothing to confirm with, so the
                            // lock is turned off at once.
                            if (intent == null) {
                                SecurityState.setLockEnabled(store, false); lockEnabled = false
                            } else {
                                // Set before launching so the callback sees it when the result
                                // arrives.
                                pendingDisable = true
                                // If the launch throws, the flag is reset so a later result is not
                                // taken as this confirmation.
                                try {
                                    confirmLauncher.launch(intent)
                                } catch (_: Exception) {
                                    pendingDisable = false
                                    message = "Could not open the phone lock screen. Try again."
                                }
                            }
                        }
                    },
                    subtitle = "Ask for your phone's PIN, pattern, password or fingerprint " +
                        "when you open Teamhub.",
                    icon = AqIcons3.lock,
                )
                // message is reset to null at the start of every toggle, so an old notice
                // disappears on the next try.
                message?.let {
                    Spacer(Modifier.height(8.dp))
                    AqNotice(text = it)
                }
            }

            // The delay group is hidden while the lock is off, but timeoutSec keeps its value for
            // when it comes back.
            if (lockEnabled) {
                SecurityGroup("Ask for unlock") {
                    Column(Modifier.selectableGroup()) {
                        // A row is selected by exact match of seconds; a stored value outside the
                        // list, such as 120, leaves no row selected until one is tapped.
                        SECURITY_CHOICES.forEach { choice ->
                            SecurityChoiceRow(
                                label = choice.label,
                                selected = timeoutSec == choice.seconds,
                                onClick = {
                                    AqHaptics.tap(view)
                                    timeoutSec = choice.seconds
                                    store.lockTimeoutSec = choice.seconds
                                },
                            )
                        }
                    }
                }
                // The footnote appears only while the lock is on, together with the delay choices.
                SecurityFootnote(
                    "Only the lock screen comes back; you stay signed in. Choosing or taking a photo " +
                    "does not lock the app."
                )
            }

            // ─── Privacy ─────────────────────────────────────────────────
            SecurityGroup("Privacy") {
                // The local flag is set first so the switch redraws, and then SecurityState
                // applies and saves the change.
                AqSwitchRow(
                    label = "Block screenshots",
                    checked = blockShots,
                    onCheckedChange = {
                        blockShots = it
                        // Apply now, not on re-entry.
                        SecurityState.setBlockScreenshots(ctx, store, it)
                    },
                    subtitle = "Hides Teamhub in screenshots, screen recordings and the " +
                        "recent apps list.",
                    icon = AqIcons3.eyeOff,
                )
            }
            // Sits outside the Privacy card, aligned with the section headers.
            SecurityFootnote(
                "Notifications are not affected. To hide message text on the lock screen, change it " +
                "in your phone's notification settings."
            )

            // ─── Device status ───────────────────────────────────────────
            SecurityGroup("This phone") {
                // Static information row with no action attached.
                SecurityInfoRow(
                    icon = AqIcons3.phone,
                    tone = AqTone.Neutral,
                    label = "Signed in on this device",
                    value = "Signing out from your phone's Settings does not sign you out of " +
                        "Teamhub. Use Settings, then Log out to end your session.",
                )
            }
        }
    }
}

/** The hero card at the top: what state the lock is in, in one glance. */
@Composable
private fun SecurityStatusCard(
    state: SecurityLockState,
    onOpenSecuritySettings: () -> Unit,
) {
    // The when covers all three states, so adding a state forces a new look here.
    val look = when (state) {
        SecurityLockState.On -> SecurityLook(
            icon = AqIcons3.shieldCheck,
            tone = AqTone.Success,
            glow = Aq.success,
            title = "App lock is on",
            body = "Teamhub asks for your fingerprint, face or PIN before it shows your chats.",
        )
        SecurityLockState.Off -> SecurityLook(
            icon = AqIcons3.shield,
            tone = AqTone.Accent,
            glow = Aq.accent,
            title = "App lock is off",
            body = "Anyone holding your unlocked phone can open your chats. " +
                "Turn the lock on for extra privacy.",
        )
        SecurityLockState.NeedsScreenLock -> SecurityLook(
            icon = AqIcons3.alert,
            tone = AqTone.Warning,
            glow = Aq.warning,
            title = "Set a screen lock first",
            body = "Your phone has no PIN, pattern or password yet. The app lock uses it, " +
                "so set one, then come back.",
        )
    }

    // The tile animates to full size when the lock is on and to 0.94 otherwise, a change of about
    // 6 percent, using the AqMotion.fab spec.
    val pop by animateFloatAsState(
        targetValue = if (state == SecurityLockState.On) 1f else 0.94f,
        animationSpec = AqMotion.fab(),
        label = "securityPop",
    )

    // The first padding is the margin outside the card and the second is inside it; merged
    // semantics make a screen reader read the card as one item.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 8.dp)
            .aqCard(AqShapes.cardLarge, AqElevation.E2)
            .semantics(mergeDescendants = true) {}
            .padding(horizontal = 20.dp, vertical = 22.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The 96dp box is larger than the 60dp tile so the glow spreads around it.
        Box(modifier = Modifier.size(96.dp), contentAlignment = Alignment.Center) {
            // Soft tinted glow behind the icon.
            Canvas(modifier = Modifier.size(96.dp)) {
                // On the 96dp canvas r is half the smaller side, 48dp, so the glow fills the box
                // as a circle.
                val r = size.minDimension / 2f
                val c = Offset(size.width / 2f, size.height / 2f)
                // The gradient runs from the glow colour at 0.24 alpha in dark theme or 0.18 in
                // light at the centre to fully transparent at the edge.
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            look.glow.copy(alpha = if (Aq.isDark) 0.24f else 0.18f),
                            look.glow.copy(alpha = 0f),
                        ),
                        center = c, radius = r,
                    ),
                    radius = r, center = c,
                )
            }
            // Scaling through graphicsLayer changes only drawing, so the tile keeps its 60dp
            // layout size and nothing around it moves.
            AqIconTile(
                icon = look.icon,
                tone = look.tone,
                size = 60.dp,
                modifier = Modifier.graphicsLayer { scaleX = pop; scaleY = pop },
            )
        }
        Spacer(Modifier.height(10.dp))
        Text(
            look.title,
            color = Aq.text,
            style = AqType.titleSmall,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            look.body,
            color = Aq.muted,
            style = AqType.callout,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(14.dp))
        // Only NeedsScreenLock gets an action button; the other states show a passive tag.
        when (state) {
            SecurityLockState.On -> AqTag(text = "Protected", tone = AqTone.Success)
            SecurityLockState.Off -> AqTag(text = "Not locked", tone = AqTone.Neutral)
            SecurityLockState.NeedsScreenLock -> AqSecondaryButton(
                text = "Open phone security settings",
                onClick = onOpenSecuritySettings,
                icon = AqIcons3.settings,
                fullWidth = true,
            )
        }
    }
}

// ─── Layout helpers ─────

@Composable
private fun SecurityGroup(title: String, content: @Composable ColumnScope.() -> Unit) {
    // heading() lets screen reader users jump between groups by headings.
    AqSectionHeader(
        title = title,
        modifier = Modifier
            .padding(top = 8.dp)
            .semantics { heading() },
        horizontalPadding = 22.dp,
    )
    // Outer padding of 14dp spaces the card from the screen edges; the inner 16dp pads its
    // content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 2.dp)
            .aqCard(AqShapes.card)
            .padding(horizontal = 16.dp, vertical = 6.dp),
        content = content,
    )
}

/**
 * The start and end padding match the 22dp header padding so footnotes line up with the headers.
 */
@Composable
private fun SecurityFootnote(text: String) {
    Text(
        text,
        color = Aq.textMuted,
        style = AqType.rowSubtitle,
        modifier = Modifier.padding(start = 22.dp, end = 22.dp, top = 6.dp, bottom = 2.dp),
    )
}

/** A radio choice row: the whole row is the selectable control, and the
 *  radio only shows the state. */
@Composable
private fun SecurityChoiceRow(label: String, selected: Boolean, onClick: () -> Unit) {
    // The 52dp minimum height keeps each choice a comfortable touch target, and Role.RadioButton
    // inside the parent selectableGroup lets screen readers announce it as one option of a set.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // AqRadio is given no click handler, so a tap anywhere on the row reaches the row's
        // onClick.
        AqRadio(selected = selected)
        Spacer(Modifier.width(14.dp))
        // The selected label uses the strong style and main text colour; the others are muted.
        Text(
            label,
            color = if (selected) Aq.text else Aq.muted,
            style = if (selected) AqType.rowTitleStrong else AqType.rowTitle,
        )
    }
}

/**
 * Internal, so other screens in the module can reuse this row.
 */
@Composable
internal fun SecurityInfoRow(
    icon: ImageVector,
    tone: AqTone,
    label: String,
    value: String,
) {
    // Merged so a screen reader reads the whole row as one item.
    Row(
        Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {}
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tone chooses the tile colouring, such as Neutral for the device row here.
        AqIconTile(icon = icon, tone = tone)
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text column the width left after the icon, so long values wrap
        // instead of running off the edge.
        Column(Modifier.weight(1f)) {
            Text(label, color = Aq.text, style = AqType.rowTitle)
            Spacer(Modifier.height(1.dp))
            Text(value, color = Aq.muted, style = AqType.rowSubtitle)
        }
    }
}
