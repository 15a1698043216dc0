/*
 * Renders notification-delivery checks from a view model, lets the user repair the ones that fail,
 * and runs a server test and a local test. NotifHealthScreen collects the model's state and
 * re-runs the checks on every resume. It routes each fix by check id to a model call, a permission
 * request or a settings screen. It also derives pass and fail counts that feed the top bar
 * subtitle, the hero text and the ring. NotifHealthRing animates a progress arc from those counts.
 * NotifHealthCheckRow draws one check with its icon, tone, spoken state word and an optional fix
 * button.
 */
package com.pelnotix.staff.ui.me

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelnotix.staff.app
import com.pelnotix.staff.push.CheckResult
import com.pelnotix.staff.push.CheckState
import com.pelnotix.staff.push.NotifCheck
import com.pelnotix.staff.push.NotifFix
import com.pelnotix.staff.push.Notifier
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqGhostButton
import com.pelnotix.staff.ui.theme.AqHeroCard
import com.pelnotix.staff.ui.theme.AqIconTile
import com.pelnotix.staff.ui.theme.AqMotion
import com.pelnotix.staff.ui.theme.AqNotice
import com.pelnotix.staff.ui.theme.AqPrimaryButton
import com.pelnotix.staff.ui.theme.AqSecondaryButton
import com.pelnotix.staff.ui.theme.AqSectionHeader
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqTopBar
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.util.Fmt

/**
 * Notification health: the conditions that can stop messages reaching this phone, rendered as named
 * checks with a plain-English state and, where fixable, a button that repairs it. Then two test buttons,
 * one through the server and one local, with the answers on the screen.
 */
@Composable
fun NotifHealthScreen(
    onBack: () -> Unit,
    model: NotifHealthViewModel = viewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, so every value read below comes from
    // the latest snapshot the screen has seen.
    val state by model.state.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // Re-run the checks whenever the screen resumes, e.g. on return from Settings.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle, so a new owner gets a fresh observer. onDispose removes it, so
    // refresh is not called after the screen leaves composition.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) model.refresh()
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // The launcher is registered unconditionally during composition, which the activity-result API
    // requires, and onFix only launches it later.
    val permission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        // On denial, open the app's notification settings instead.
        if (!granted) NotifFix.appNotificationSettings(context)
        // Refresh runs after both grant and denial, so the permission row reflects whatever the
        // user chose.
        model.refresh()
    }

    // Remembered with these keys, so the same lambda survives recompositions and is rebuilt only
    // when the launcher, context or model change. Dispatch is by result.id, and unknown ids do
    // nothing. For "channel", only the "create" and "sound_on" fix kinds are handled inside the
    // model. Any other kind, including null, opens the system settings for the messages channel id
    // derived from the app store.
    val onFix: (CheckResult) -> Unit = remember(permission, context, model) {
        { result ->
            when (result.id) {
                "permission" -> if (Build.VERSION.SDK_INT >= 33) {
                    // POST_NOTIFICATIONS is a runtime permission only from API 33, so older phones
                    // can change it only in the app settings page.
                    permission.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    NotifFix.appNotificationSettings(context)
                }
                "channel" -> when (result.fixKind) {
                    "create" -> model.recreateChannels()
                    "sound_on" -> model.turnSoundOn()
                    else -> NotifFix.channelSettings(
                        context,
                        Notifier.messagesChannelId(context.app.store),
                    )
                }
                "fullscreen" -> NotifCheck.openFullScreenSettings(context)
                "battery" -> NotifFix.batteryExemption(context)
                "data" -> NotifFix.backgroundData(context)
                "dnd" -> NotifFix.soundSettings(context)
                "maker" -> NotifFix.makerSettings(context)
                "firebase" -> model.registerAgain()
                else -> Unit
            }
        }
    }

    // WARN counts as needing attention just like FAIL, while INFO never does. For example, states
    // OK, OK, WARN, INFO give failing 1, decisive 3 and passed 2. That shows "2 of 3 checks
    // passed" and "1 thing needs attention".
    val failing = state.checks.count { it.state == CheckState.FAIL || it.state == CheckState.WARN }
    // INFO checks have no right answer, so they are left out of the "passed" count.
    val decisive = state.checks.filter { it.state != CheckState.INFO }
    // Only OK counts as passed, so both WARN and FAIL lower the ring's share.
    val passed = decisive.count { it.state == CheckState.OK }
    // allGood depends only on failing. An empty list or a list of only INFO checks therefore reads
    // "All good", while the ring shows a dash.
    val allGood = failing == 0

    Column(Modifier.fillMaxSize().background(Aq.sand)) {
        // The subtitle is null when there are no decisive checks, which avoids showing "0 of 0".
        AqTopBar(
            title = "Notification health",
            onBack = onBack,
            subtitle = if (decisive.isNotEmpty()) "$passed of ${decisive.size} checks passed" else null,
        )
        // Only this inner column scrolls, so the top bar above it stays fixed.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(top = 6.dp, bottom = 40.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Hero: an answer first, then the list that explains it. The ring fills as checks pass.
            AqHeroCard(modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The total is decisive.size, so INFO checks are left out of the ring's
                    // denominator as well as its numerator.
                    NotifHealthRing(passed = passed, total = decisive.size)
                    Spacer(Modifier.width(16.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = when {
                                allGood -> "All good"
                                // A separate branch gives the singular wording, and two or more
                                // fall through to the plural.
                                failing == 1 -> "1 thing needs attention"
                                else -> "$failing things need attention"
                            },
                            style = AqType.titleSmall,
                            color = Aq.onHero,
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text = if (allGood) {
                                "Everything this phone can check is fine. If messages still stay " +
                                    "quiet while the app is closed, run both tests below."
                            } else {
                                "Fix the items marked below, then run the tests at the bottom."
                            },
                            style = AqType.rowSubtitle,
                            color = Aq.onHeroMuted,
                        )
                    }
                }
            }

            // The checks card comes before the tests card, matching the hero text, which asks for
            // fixes first and tests after.
            AqSectionHeader(title = "Checks")
            AqCard(verticalPadding = 6.dp) {
                // The rows, with the registration result and time under the Firebase row.
                NotifHealthChecks(state, onFix)
            }

            AqSectionHeader(title = "Tests")
            AqCard(verticalPadding = 18.dp) {
                // 1. The server path.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AqIconTile(AqIcons3.plane, size = 40.dp)
                    Spacer(Modifier.width(12.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Send a test from the server", style = AqType.headline, color = Aq.text)
                        Text(
                            text = "A real push, the same way a customer message arrives. Tap, " +
                                "then put the app in the background.",
                            style = AqType.rowSubtitle,
                            color = Aq.muted,
                        )
                    }
                }
                Spacer(Modifier.height(14.dp))
                // state.testing drives the button's loading state while the server test is in
                // flight.
                AqPrimaryButton(
                    text = "Send test notification",
                    onClick = { model.sendServerTest() },
                    icon = AqIcons3.send,
                    loading = state.testing,
                    modifier = Modifier.fillMaxWidth(),
                )

                // testMessage stays null until a server test has answered. testGood then picks
                // between the danger and success styles.
                state.testMessage?.let { message ->
                    Spacer(Modifier.height(10.dp))
                    AqNotice(text = message, danger = !state.testGood, success = state.testGood)
                }
                // Zero means no arrival has been recorded, and a positive value is a timestamp
                // formatted by Fmt.clock. A recorded arrival replaces the waiting caption.
                if (state.testArrivedAt > 0L) {
                    Spacer(Modifier.height(8.dp))
                    AqNotice(
                        text = "The test arrived on this phone at " +
                            "${Fmt.clock(state.testArrivedAt)}. Push works.",
                        success = true,
                    )
                } else if (state.testGood && state.testResult != null) {
                    // Honest about what the server cannot know.
                    Spacer(Modifier.height(8.dp))
                    // Shown only when the server reported success with a result but no arrival has
                    // been recorded yet.
                    Text(
                        text = "Waiting for it to arrive. If it never shows, the server sent it " +
                            "but the phone did not receive it: check battery, background data " +
                            "and the phone-maker item above.",
                        style = AqType.caption,
                        color = Aq.muted,
                    )
                }

                // The re-register button appears when the server says this device is not
                // registered or that it has no devices at all. It reuses the same registerAgain
                // call as the Firebase check row.
                state.testResult?.let { result ->
                    val unregistered = result.thisDeviceRegistered == false ||
                        result.devices == 0
                    if (unregistered) {
                        Spacer(Modifier.height(10.dp))
                        AqSecondaryButton(
                            text = "Register this phone again",
                            onClick = { model.registerAgain() },
                            loading = state.registering,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }

            // The local test card has no loading flag, so its button never shows a spinner.
            AqCard(verticalPadding = 18.dp) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AqIconTile(AqIcons3.bell, size = 40.dp, tone = AqTone.Secondary)
                    Spacer(Modifier.width(12.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Test the sound on this phone", style = AqType.headline, color = Aq.text)
                        Text(
                            text = "Shows a notification through the same channel, without the " +
                                "server: proves permission, channel and sound.",
                            style = AqType.rowSubtitle,
                            color = Aq.muted,
                        )
                    }
                }
                Spacer(Modifier.height(14.dp))
                AqSecondaryButton(
                    text = "Play test notification",
                    onClick = { model.localTest() },
                    icon = AqIcons3.bell,
                    modifier = Modifier.fillMaxWidth(),
                )
                // localMessage is set by the local test, and localGood chooses the notice style
                // just as testGood does above.
                state.localMessage?.let { message ->
                    Spacer(Modifier.height(10.dp))
                    AqNotice(text = message, danger = !state.localGood, success = state.localGood)
                }
            }
        }
    }
}

/** Progress ring drawn inside the hero card. */
@Composable
private fun NotifHealthRing(passed: Int, total: Int) {
    // Starts empty and animates to the share of passed checks.
    val started = remember { mutableStateOf(false) }
    // Runs once after the first composition and flips started. The first frame therefore targets
    // 0, and the ring animates up from empty rather than appearing already full. Later count
    // changes animate from the current value.
    LaunchedEffect(Unit) { started.value = true }
    // Guards against division by zero. For example, passed 3 of total 4 gives 0.75, which becomes
    // a 270 degree sweep.
    val target = if (total <= 0) 0f else passed.toFloat() / total.toFloat()
    val progress by animateFloatAsState(
        targetValue = if (started.value) target else 0f,
        animationSpec = AqMotion.slow(),
        label = "notifRing",
    )
    // The track uses the same hero colour at low alpha, so the filled arc reads as the same hue
    // laid over a faint ring.
    val track = Aq.onHero.copy(alpha = 0.22f)
    val sweep = Aq.onHero

    // mergeDescendants makes the ring and its text one node, announced as a single sentence.
    Box(
        modifier = Modifier
            .size(72.dp)
            .semantics(mergeDescendants = true) { contentDescription = "$passed of $total checks passed" },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(modifier = Modifier.size(72.dp)) {
            // The stroke is centred on the arc's path, so insetting by half the stroke and
            // shrinking the size by a whole stroke keeps it inside the canvas. At density 2 that
            // means a 14px stroke, a 144px canvas, and a 130px arc at offset 7.
            val stroke = 7.dp.toPx()
            val inset = stroke / 2f
            val arcSize = Size(size.width - stroke, size.height - stroke)
            // The full track circle, starting at -90 degrees, which is the top.
            drawArc(
                color = track,
                startAngle = -90f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = Offset(inset, inset),
                size = arcSize,
                style = Stroke(width = stroke),
            )
            // With a round cap, even a near-zero sweep would paint a dot at the top, so tiny
            // progress draws nothing.
            if (progress > 0.001f) {
                // Fills clockwise from the top by 360 degrees times the animated progress, not the
                // target value.
                drawArc(
                    color = sweep,
                    startAngle = -90f,
                    sweepAngle = 360f * progress,
                    useCenter = false,
                    topLeft = Offset(inset, inset),
                    size = arcSize,
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
            }
        }
        // The label shows the exact counts immediately, while the arc is still animating. With no
        // decisive checks it shows a dash.
        Text(
            text = if (total <= 0) "\u2013" else "$passed/$total",
            style = AqType.headline,
            color = Aq.onHero,
        )
    }
}

/**
 * Draws one check as an icon tile, title and detail, plus a fix button when the check offers one.
 * onFix and busy come from the caller, so this row holds no state of its own.
 */
@Composable
internal fun NotifHealthCheckRow(result: CheckResult, onFix: () -> Unit, busy: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // These three when expressions have no else branch, so each must cover every CheckState. A
        // new state will not compile until all three are extended.
        val icon = when (result.state) {
            CheckState.OK -> AqIcons3.checkCircle
            CheckState.WARN -> AqIcons3.alert
            CheckState.FAIL -> AqIcons3.close
            CheckState.INFO -> AqIcons3.info
        }
        val tone = when (result.state) {
            CheckState.OK -> AqTone.Success
            CheckState.WARN -> AqTone.Warning
            CheckState.FAIL -> AqTone.Danger
            CheckState.INFO -> AqTone.Neutral
        }
        val stateWord = when (result.state) {
            CheckState.OK -> "Fine"
            CheckState.WARN -> "Needs a look"
            CheckState.FAIL -> "Problem"
            CheckState.INFO -> "Info"
        }
        // The state is carried by shape and wording as well as colour, and the word is announced.
        Box(modifier = Modifier.semantics { contentDescription = stateWord }) {
            // The tile's own content is covered by the wrapper's description, so a screen reader
            // hears "Fine", "Problem" and so on.
            AqIconTile(icon, size = 36.dp, tone = tone)
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(result.title, style = AqType.rowTitleStrong, color = Aq.text)
            Spacer(Modifier.height(2.dp))
            Text(result.detail, style = AqType.rowSubtitle, color = Aq.muted)
            // The button appears only when the check supplies a label. A null fixLabel leaves the
            // row with no action.
            result.fixLabel?.let { fixLabel ->
                Spacer(Modifier.height(8.dp))
                // OK and INFO rows get a low-key ghost button that shows no busy state. WARN and
                // FAIL get a full-width secondary button whose spinner follows busy.
                if (result.state == CheckState.OK || result.state == CheckState.INFO) {
                    AqGhostButton(text = fixLabel, onClick = onFix, icon = AqIcons3.settings)
                } else {
                    AqSecondaryButton(
                        text = fixLabel,
                        onClick = onFix,
                        loading = busy,
                        fullWidth = true,
                    )
                }
            }
        }
    }
}
