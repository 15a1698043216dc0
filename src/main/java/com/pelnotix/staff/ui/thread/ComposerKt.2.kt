package com.pelnotix.staff.ui.thread

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqElevation
import com.pelnotix.staff.ui.theme.AqIconButton
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.theme.aqShadow
import com.pelnotix.staff.util.Fmt
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

@Composable
private fun ComposerRecordingPill(
    locked: Boolean,
    paused: Boolean,
    elapsedMs: Long,
    levels: List<Float>,
    slideOffset: Float,
    onCancel: () -> Unit,
    onPauseResume: () -> Unit,
) {
    // Red dot: solid and muted while paused; pulses in red while recording.
    val pulse = rememberInfiniteTransition(label = "rec")
    val dotAlpha by pulse.animateFloat(
        initialValue = 1f,
        targetValue = 0.25f,
        animationSpec = infiniteRepeatable(tween(500), RepeatMode.Reverse),
        label = "recDot",
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .aqShadow(AqElevation.E2, AqShapes.composer)
            .clip(AqShapes.composer)
            .background(if (Aq.isDark) Aq.surfaceElevated else Aq.surface)
            .border(1.dp, Aq.hairline, AqShapes.composer)
            .padding(start = 14.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(10.dp)
                .graphicsLayer { alpha = if (paused) 1f else dotAlpha }
                .clip(CircleShape)
                .background(if (paused) Aq.muted else Aq.danger),
        )
        Spacer(Modifier.width(8.dp))
        Text(Fmt.duration(elapsedMs), color = Aq.text, style = AqType.meta.copy(fontSize = AqType.callout.fontSize))
        Spacer(Modifier.width(10.dp))
        if (!locked) {
            // The weight takes all remaining width, so the hint sits against the trailing
            // controls.
            Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                // The hint follows the drag at 60% speed and fades as slideOffset goes negative.
                // At -200 the alpha is 0.5, and from -320 on it stays at 0.2. Positive offsets
                // keep it fully opaque.
                Text(
                    "‹  Slide to cancel",
                    color = Aq.muted,
                    maxLines = 1,
                    style = AqType.callout,
                    modifier = Modifier
                        .padding(end = 10.dp)
                        .offset { IntOffset((slideOffset * 0.6f).roundToInt(), 0) }
                        .graphicsLayer { alpha = (1f + slideOffset / 400f).coerceIn(0.2f, 1f) },
                )
            }
        } else {
            // Locked: live audio waveform + discrete pause/resume + delete controls.
            val accent = Aq.accent
            Canvas(Modifier.weight(1f).height(26.dp)) {
                val n = 44
                // The width is split into 44 fixed slots, and each bar is half a slot wide and
                // centred in it.
                val bw = size.width / n
                val barW = bw * 0.5f
                // Bars are right-aligned so the newest level is always in the last slot. With 30
                // levels, offset is 14 and bars fill slots 14 to 43. With more than 44 levels,
                // offset goes negative and the oldest bars are drawn past the left edge.
                val offset = n - levels.size
                levels.forEachIndexed { i, raw ->
                    val v = raw.coerceIn(0f, 1f)
                    // A 12% floor keeps a visible bar for silence. For example, v = 0.5 on 26dp
                    // gives 0.56 × 26 ≈ 14.6dp, centred vertically.
                    val ch = size.height * (0.12f + v * 0.88f)
                    val x = (offset + i) * bw + (bw - barW) / 2f
                    val y = (size.height - ch) / 2f
                    drawRoundRect(accent, topLeft = Offset(x, y),
                        size = androidx.compose.ui.geometry.Size(barW, ch),
                        cornerRadius = CornerRadius(barW / 2))
                }
            }
            // The icon shows the action a tap will take, so paused shows the mic to resume.
            AqIconButton(
                icon = if (paused) AqIcons3.mic else AqIcons3.pause,
                contentDescription = if (paused) "Resume recording" else "Pause recording",
                onClick = onPauseResume,
                tint = Aq.accentText,
            )
            AqIconButton(AqIcons3.trash, "Cancel recording", onCancel, tint = Aq.danger)
        }
    }
}
