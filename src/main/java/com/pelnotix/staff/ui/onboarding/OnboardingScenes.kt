/*
 * Draws the decorative, non-interactive illustration for each onboarding page, chosen by page
 * index. OnboardingScene lays out a fixed 330 by 300 dp design box, scales it down to fit the
 * space it gets, paints the shared glow backdrop and then one of three scenes on top. Each scene
 * creates its own 0-to-1 ping-pong value and hands it to the floating modifier on every moving
 * element, so the elements of one scene bob in step and a negative direction mirrors the motion.
 * The groups and sign-in scenes also run timed coroutines, but only while active is true. The
 * reduced-motion setting freezes the bobbing and the ring pulse but not these timers.
 */
package com.pelnotix.staff.ui.onboarding

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.common.VerifiedBadge
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqAnonAvatar
import com.pelnotix.staff.ui.theme.AqAvatar
import com.pelnotix.staff.ui.theme.AqBrandMark
import com.pelnotix.staff.ui.theme.AqElevation
import com.pelnotix.staff.ui.theme.AqGroupAvatar
import com.pelnotix.staff.ui.theme.AqIconTile
import com.pelnotix.staff.ui.theme.AqMessageTick
import com.pelnotix.staff.ui.theme.AqMotion
import com.pelnotix.staff.ui.theme.AqPrivacyLine
import com.pelnotix.staff.ui.theme.AqSegment
import com.pelnotix.staff.ui.theme.AqSegmentedControl
import com.pelnotix.staff.ui.theme.AqSenderName
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqSwitch
import com.pelnotix.staff.ui.theme.AqTag
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.theme.AqUnreadBadge
import com.pelnotix.staff.ui.theme.ThemeState
import com.pelnotix.staff.ui.theme.aqBubble
import com.pelnotix.staff.ui.theme.aqCard
import kotlinx.coroutines.delay
import kotlin.math.min

// Design size of every scene; scaled down to fit smaller screens.
private val SCENE_W = 330.dp
private val SCENE_H = 300.dp

/**
 * Page 0 shows the chats scene, page 1 the groups scene, and any other value, including negatives
 * or numbers above 2, falls to the sign-in scene. Only the two timed scenes receive active.
 */
@Composable
fun OnboardingScene(page: Int, active: Boolean) {
    // clearAndSetSemantics with an empty block removes the semantics of every child, so the sample
    // names and messages are never read out as real content.
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize().clearAndSetSemantics { },
        contentAlignment = Alignment.Center,
    ) {
        // Dividing Dp by Dp gives a plain Float. For a 300 by 600 dp slot, 300/330 = 0.909 and
        // 600/300 = 2, so the smaller value 0.909 wins. The outer min(1f, ...) stops any upscaling
        // on large screens. A 120 dp wide slot would give 0.36, which is raised to 0.5, so the
        // scaled scene (165 dp) is then wider than its slot.
        val scale = min(1f, min(maxWidth / SCENE_W, maxHeight / SCENE_H)).coerceAtLeast(0.5f)
        // requiredSize ignores the incoming constraints, so every scene always lays out in design
        // units. The graphicsLayer scale changes only how it is drawn, around the default centre
        // origin, and the layout size stays 330 by 300.
        Box(
            modifier = Modifier.requiredSize(SCENE_W, SCENE_H).graphicsLayer {
                scaleX = scale
                scaleY = scale
            },
            contentAlignment = Alignment.Center,
        ) {
            // Box stacks its children in order, so the backdrop must come first to sit behind the
            // scene.
            OnboardingBlob()
            when (page) {
                0 -> OnboardingChatsScene()
                1 -> OnboardingGroupsScene(active)
                else -> OnboardingSignedInScene(active)
            }
        }
    }
}

// ----------------------------- shared motion ---------------------------------

/** A slow 0 -> 1 -> 0 ping-pong used by every floating element. Honours the Reduce
 *  Motion preference by holding steady (see [Modifier.onboardingFloating]). */
@Composable
private fun rememberOnboardingFloat(): State<Float> {
    // Each tween leg lasts 2600 ms and Reverse plays it back, so one full 0 -> 1 -> 0 cycle takes
    // 5200 ms.
    val transition = rememberInfiniteTransition(label = "onboardingFloat")
    // Returning the State rather than its value lets callers read it inside graphicsLayer or draw
    // blocks, where a change redraws the layer instead of recomposing the scene.
    return transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(2600, easing = AqMotion.standard),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "onboardingFloatValue",
    )
}

/** Gentle vertical bob plus a touch of tilt. Freezes when the user asks for reduced
 *  motion so the composition is still fully legible at a fixed pose. */
private fun Modifier.onboardingFloating(
    progress: State<Float>,
    amplitude: Dp,
    direction: Float,
    tilt: Float,
): Modifier = graphicsLayer {
    // The offset is (p - 0.5) * 2 * amplitude * direction. With amplitude 5 dp and direction 1 it
    // runs from -5 dp at p = 0 through 0 at p = 0.5 to +5 dp at p = 1, and direction -1 flips it.
    // Tilt is set regardless of reduced motion, so it stays a static pose.
    translationY = if (ThemeState.reducedMotion) 0f else (progress.value - 0.5f) * 2f * amplitude.toPx() * direction
    rotationZ = tilt
}

// ----------------------------- backdrop --------------------------------------

/** Soft theme-coloured glow that grounds all three compositions. */
@Composable
private fun OnboardingBlob() {
    val fill = Aq.accentSoft
    // The glow is given a stronger alpha on the dark theme (0.18 against 0.12).
    val glow = Aq.accent.copy(alpha = if (Aq.isDark) 0.18f else 0.12f)
    Canvas(modifier = Modifier.size(300.dp)) {
        val centre = Offset(size.width / 2f, size.height / 2f)
        val radius = size.minDimension / 2f
        // The radial gradient fades from the glow colour at the centre to fully transparent at the
        // edge. On the 300 dp canvas its radius is 150 dp.
        drawCircle(
            brush = Brush.radialGradient(listOf(glow, glow.copy(alpha = 0f)), centre, radius),
            radius = radius,
            center = centre,
        )
        // A solid disc with radius 0.62 of that, about 93 dp, sits on top of the glow. Multiplying
        // by 0.85 keeps the theme colour's own alpha in proportion instead of replacing it.
        drawCircle(color = fill.copy(alpha = fill.alpha * 0.85f), radius = radius * 0.62f, center = centre)
    }
}

// ----------------------------- scene 1: chats --------------------------------

/** Mini, non-interactive preview of the real chat list: a couple of rows with an
 *  unread badge, plus a sent bubble. */
@Composable
private fun OnboardingChatsScene() {
    // One float state is shared by all four elements below. Their differing amplitudes and
    // directions keep them out of lockstep without extra transitions.
    val float = rememberOnboardingFloat()
    Box(modifier = Modifier.requiredSize(SCENE_W, SCENE_H), contentAlignment = Alignment.TopStart) {
        // Each child sets its own align, so the Box's TopStart default only places children that
        // give none.
        OnboardingChatCard(
            name = "Ayesha Khan",
            preview = "Is my order ready?",
            time = "09:41",
            unread = 2,
            seed = 3L,
            group = false,
            modifier = Modifier
                .align(Alignment.TopStart)
                .offset(x = 18.dp, y = 30.dp)
                .onboardingFloating(float, amplitude = 5.dp, direction = 1f, tilt = -3f),
        )

        OnboardingChatCard(
            name = "VIP customers",
            preview = "Sara: Thank you so much",
            time = "09:38",
            unread = 5,
            seed = 11L,
            group = true,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .offset(x = (-14).dp, y = 4.dp)
                .onboardingFloating(float, amplitude = 4.dp, direction = -1f, tilt = 2f),
        )

        // The floating modifier comes before the width limit and bubble background, so the whole
        // drawn bubble moves. widthIn caps it at 220 dp so the text wraps inside it.
        Column(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .offset(x = (-30).dp, y = (-30).dp)
                .onboardingFloating(float, amplitude = 3.dp, direction = 1f, tilt = 0f)
                .widthIn(max = 220.dp)
                .aqBubble(own = true, tail = true),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("It ships today, tracking in a minute", color = Aq.onBubbleOwn, style = AqType.bubble)
            // A Column is as wide as its widest child, so aligning this row End pins the time and
            // tick to the bubble's right edge.
            Row(
                modifier = Modifier.align(Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text("09:42", color = Aq.bubbleOwnTime, style = AqType.meta)
                Spacer(Modifier.width(4.dp))
                // The tick receives the state as a plain string.
                AqMessageTick(state = "read", own = true)
            }
        }

        // The null content description is redundant with the cleared semantics above, and the icon
        // stays purely decorative.
        Icon(
            imageVector = AqIcons3.sparkle,
            contentDescription = null,
            tint = Aq.accentText,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(x = (-34).dp, y = 22.dp)
                .size(22.dp)
                .onboardingFloating(float, amplitude = 6.dp, direction = -1f, tilt = 0f),
        )
    }
}

/** One row of the mini chat list: avatar, two lines of text, the time and an unread badge. */
@Composable
private fun OnboardingChatCard(
    name: String,
    preview: String,
    time: String,
    unread: Int,
    seed: Long,
    group: Boolean,
    modifier: Modifier = Modifier,
) {
    // The card has a fixed width of 250 dp. Padding is applied after the card modifier, so it
    // lands inside the card's background.
    Row(
        modifier = modifier
            .width(250.dp)
            .aqCard(shape = AqShapes.card, elevation = AqElevation.E2)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Group rows use the group avatar, which takes no seed. Individual rows pass the seed and
        // an online presence dot.
        if (group) {
            AqGroupAvatar(null, name, 42.dp)
        } else {
            AqAvatar(null, name, seed, 42.dp, online = true)
        }
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text column whatever width the avatar and time column leave, so
        // long names ellipsize instead of pushing the badge off the card.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(name, style = AqType.rowTitleStrong, color = Aq.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(preview, style = AqType.rowSubtitle, color = Aq.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.width(8.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
            Text(time, style = AqType.meta, color = Aq.unreadTime)
            Spacer(Modifier.height(4.dp))
            // The unread count is passed straight through (2 and 5 in this scene).
            AqUnreadBadge(count = unread)
        }
    }
}

// ----------------------------- scene 2: groups & channels --------------------

private fun onboardingNextPreset(p: String): String = when (p) {
    "group" -> "private"
    "private" -> "channel"
    else -> "group"
}

/** The group settings card, cycling itself through its privacy presets. */
@Composable
private fun OnboardingGroupsScene(active: Boolean) {
    val float = rememberOnboardingFloat()
    // remember keeps the preset across recompositions only. It restarts at "group" whenever this
    // scene leaves and re-enters composition.
    var preset by remember { mutableStateOf("group") }
    var picked by remember { mutableStateOf(false) }

    // Advances the demo on a timer until the user touches the control themselves.
    LaunchedEffect(active, picked) {
        // Changing either key cancels and restarts the effect. Going inactive stops the rotation,
        // and coming back resumes it from the current preset. picked is never reset to false, so
        // once the user has chosen, the timer never runs again while this scene stays composed.
        if (!active || picked) return@LaunchedEffect
        // The first preset stays on screen for a full interval. After 5 s of being active, the
        // preset has changed at 2.2 s (group to private) and at 4.4 s (private to channel).
        delay(2200)
        while (true) {
            // onboardingNextPreset cycles group -> private -> channel -> group. Any unrecognised
            // string also goes to group.
            preset = onboardingNextPreset(preset)
            delay(2200)
        }
    }

    // "private" sets neither flag, which is how the privacy line and avatars tell it apart from
    // the other two presets.
    val isChannel = preset == "channel"
    val isGroup = preset == "group"
    // The else branch covers "channel" and any unexpected value.
    val summary = when (preset) {
        "group" -> "Members can see each other"
        "private" -> "Members are hidden"
        else -> "Only admins can send"
    }

    Box(modifier = Modifier.requiredSize(SCENE_W, SCENE_H), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .offset(y = 22.dp)
                .onboardingFloating(float, amplitude = 3.dp, direction = 1f, tilt = 0f)
                .width(286.dp)
                .aqCard(shape = AqShapes.cardLarge, elevation = AqElevation.E2)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // The raw preset string is passed as the avatar tone.
                AqGroupAvatar(null, "Customer club", 46.dp, privacy = preset)
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text("Customer club", style = AqType.headline, color = Aq.text, maxLines = 1)
                    Text("24 members", style = AqType.rowSubtitle, color = Aq.muted, maxLines = 1)
                }
            }
            Spacer(Modifier.height(12.dp))
            AqPrivacyLine(summary = summary, isGroup = isGroup, isChannel = isChannel, compact = true)

            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The first avatar is always shown by name. Together with the three that follow
                // and the "+20" label, it makes up the 24 members in the header (4 + 20).
                AqAvatar(null, "Hamza Qadir", 5L, 30.dp)
                // Only an open group shows its members; otherwise they appear anonymous.
                if (isGroup) {
                    AqAvatar(null, "Ali Raza", 7L, 30.dp)
                    AqAvatar(null, "Sara Malik", 2L, 30.dp)
                    AqAvatar(null, "Omar Farooq", 9L, 30.dp)
                } else {
                    AqAnonAvatar(size = 30.dp)
                    AqAnonAvatar(size = 30.dp)
                    AqAnonAvatar(size = 30.dp)
                }
                Text("+20", style = AqType.subhead, color = Aq.muted)
            }

            Spacer(Modifier.height(14.dp))
            // Its options use the same keys that onboardingNextPreset cycles through, so timed and
            // manual changes select the same segments.
            AqSegmentedControl(
                segments = listOf(
                    AqSegment("group", "Group", AqIcons3.users),
                    AqSegment("private", "Private", AqIcons3.lock),
                    AqSegment("channel", "Channel", AqIcons3.megaphone),
                ),
                selected = preset,
                onSelect = {
                    picked = true
                    preset = it
                },
            )
        }

        Column(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(x = (-10).dp)
                .onboardingFloating(float, amplitude = 5.dp, direction = -1f, tilt = 3f)
                .widthIn(max = 200.dp)
                .aqBubble(own = false, tail = true),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // In private and channel modes the sender turns into an anonymous label, matching the
            // anonymous avatars above.
            AqSenderName(
                name = if (isGroup) "Ali Raza" else "Member 412",
                color = Aq.member(3),
                anonymous = !isGroup,
            )
            Text("When does the sale start?", color = Aq.bubbleInText, style = AqType.bubble)
        }
    }
}

// ----------------------------- scene 3: sign-in gate -------------------------

/** The brand mark with a signed-in session card and an app-lock toggle around it. */
@Composable
private fun OnboardingSignedInScene(active: Boolean) {
    val float = rememberOnboardingFloat()
    var locked by remember { mutableStateOf(false) }

    // Toggles the lock on a slow cadence.
    LaunchedEffect(active) {
        // This effect is keyed only on active, so nothing but leaving the page stops it. locked
        // keeps its last value while inactive, and toggling resumes from it.
        if (!active) return@LaunchedEffect
        while (true) {
            // The state flips every 2400 ms, so one on-off cycle takes 4800 ms. The first flip
            // comes a full interval after the scene becomes active.
            delay(2400)
            locked = !locked
        }
    }

    // The accent is read once in composition and captured by the draw lambda below.
    val accent = Aq.accent

    Box(modifier = Modifier.requiredSize(SCENE_W, SCENE_H), contentAlignment = Alignment.TopStart) {
        // The mark sits inside two slow rings.
        Canvas(
            modifier = Modifier
                .align(Alignment.Center)
                .offset(y = (-14).dp)
                .size(170.dp),
        ) {
            // Reduced motion pins t at the midpoint, so both rings rest halfway between their
            // extremes. Reading float.value here redraws only the canvas each frame.
            val t = if (ThemeState.reducedMotion) 0.5f else float.value
            val centre = Offset(size.width / 2f, size.height / 2f)
            val base = size.minDimension / 2f
            // The base radius is 85 dp on the 170 dp canvas. The outer ring goes from radius 0.78
            // (66.3 dp) at alpha 0.20 when t = 0 to radius 0.96 (81.6 dp) at alpha 0.10 when t =
            // 1. It fades as it grows.
            drawCircle(
                color = accent.copy(alpha = 0.10f + 0.10f * (1f - t)),
                radius = base * (0.78f + 0.18f * t),
                center = centre,
                style = Stroke(width = 2.dp.toPx()),
            )
            // The inner ring moves the opposite way: from radius 0.72 (61.2 dp) at alpha 0.06 when
            // t = 0 to radius 0.62 (52.7 dp) at alpha 0.12 when t = 1. The two rings appear to
            // breathe against each other.
            drawCircle(
                color = accent.copy(alpha = 0.06f + 0.06f * t),
                radius = base * (0.62f + 0.10f * (1f - t)),
                center = centre,
                style = Stroke(width = 1.5.dp.toPx()),
            )
        }

        // This uses the same -14 dp offset as the ring canvas, so the mark stays centred in the
        // rings. The Box takes the 92 dp size of the mark, and the check's offset does not change
        // layout, so the check hangs 12 dp past the corner.
        Box(
            modifier = Modifier.align(Alignment.Center).offset(y = (-14).dp),
            contentAlignment = Alignment.TopStart,
        ) {
            AqBrandMark(size = 92.dp)
            // A success check over the corner of the mark.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .offset(x = 12.dp, y = 12.dp)
                    .size(42.dp)
                    .background(color = Aq.successTint, shape = CircleShape)
                    .border(width = 3.dp, color = Aq.surface, shape = CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // A 3 dp surface-coloured border on the circle behind this icon separates it
                // visually from the mark beneath.
                Icon(
                    imageVector = AqIcons3.shieldCheck,
                    contentDescription = null,
                    tint = Aq.successText,
                    modifier = Modifier.size(22.dp),
                )
            }
        }

        // The app-lock control.
        Row(
            modifier = Modifier
                .align(Alignment.TopStart)
                .offset(x = 14.dp, y = 16.dp)
                .onboardingFloating(float, amplitude = 4.dp, direction = -1f, tilt = -4f)
                .aqCard(shape = AqShapes.card, elevation = AqElevation.E2)
                .padding(start = 10.dp, top = 8.dp, end = 12.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The lock tile, label and switch sit in one floating card tilted -4 degrees, drifting
            // opposite to the identity card.
            AqIconTile(icon = AqIcons3.lock, tone = AqTone.Accent, size = 30.dp)
            Spacer(Modifier.width(8.dp))
            Text("App lock", style = AqType.rowTitle, color = Aq.text)
            Spacer(Modifier.width(10.dp))
            // The switch shows only the timer-driven locked value, and its second argument is
            // null.
            AqSwitch(locked, null)
        }

        // The signed-in identity card.
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .offset(y = (-16).dp)
                .onboardingFloating(float, amplitude = 3.dp, direction = 1f, tilt = 0f)
                .width(272.dp)
                .aqCard(shape = AqShapes.card, elevation = AqElevation.E2)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // ring = true is passed to this avatar only, among all three scenes.
            AqAvatar(null, "Ayesha Staff", 4L, 38.dp, ring = true)
            Spacer(Modifier.width(12.dp))
            // Weighting the text column keeps the tag pinned to the card's end edge whatever the
            // text width.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Text("Signed in", style = AqType.rowTitleStrong, color = Aq.text, maxLines = 1)
                    Spacer(Modifier.width(4.dp))
                    VerifiedBadge(size = 15.dp)
                }
                Text("Until you sign out yourself", style = AqType.rowSubtitle, color = Aq.muted, maxLines = 1)
            }
            Spacer(Modifier.width(8.dp))
            // The tag uses the success tone, matching the success-coloured check over the mark.
            AqTag(text = "This phone", tone = AqTone.Success)
        }
    }
}
