package com.pelnotix.staff.ui.theme

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp
import kotlin.math.min
import kotlin.ranges.coerceAtLeast

/** Applies the shadow (and, where used, the hairline border) for an [AqElevation] level. */
fun Modifier.aqShadow(level: AqElevation, shape: Shape): Modifier {
    // None returns before any theme lookup, so an unelevated surface gets neither shadow nor
    // border in either mode.
    if (level == AqElevation.None) return this

    val text = Aq.text
    return if (ThemeState.isDark) {
        // Dark: default ambient + spot colors, mostly paired with a border.
        when (level) {
            AqElevation.None -> this
            AqElevation.E1 -> this.border(1.dp, Aq.border, shape)
            AqElevation.E2 -> this
                .shadow(4.dp, shape, clip = false)
                .border(1.dp, Aq.border, shape)
            AqElevation.E3 -> this
                .shadow(12.dp, shape, clip = false)
                .border(1.dp, Aq.border, shape)
            // A transparent spot color leaves only the ambient part, a soft even halo with no
            // directional drop.
            AqElevation.Bubble -> this
                .shadow(1.dp, shape, clip = false, spotColor = Color.Transparent)
            AqElevation.Fab -> this
                .shadow(10.dp, shape, clip = false, ambientColor = Aq.teal.copy(alpha = 0.6f), spotColor = Aq.teal)
                .border(1.dp, Aq.border, shape)
        }
    } else {
        // Light: explicit per-level ambient + spot colors derived from the text tone.
        when (level) {
            AqElevation.None -> this
            AqElevation.E1 -> this
                .shadow(1.dp, shape, clip = false, ambientColor = text.copy(alpha = 0.5f), spotColor = text.copy(alpha = 0.5f))
                .border(1.dp, Aq.border, shape)
            // In light mode only E1 keeps the hairline border; E2, E3, Bubble and Fab rely on the
            // tinted shadow alone.
            AqElevation.E2 -> this.shadow(4.dp, shape, clip = false, ambientColor = text.copy(alpha = 0.55f), spotColor = text.copy(alpha = 0.45f))
            AqElevation.E3 -> this.shadow(12.dp, shape, clip = false, ambientColor = text.copy(alpha = 0.6f), spotColor = text.copy(alpha = 0.6f))
            AqElevation.Bubble -> this.shadow(1.dp, shape, clip = false, ambientColor = text.copy(alpha = 0.6f), spotColor = Color.Transparent)
            AqElevation.Fab -> this.shadow(10.dp, shape, clip = false, ambientColor = Aq.teal.copy(alpha = 0.5f), spotColor = Aq.teal.copy(alpha = 0.9f))
        }
    }
}

/** A surface2 "card": background + level shadow, clipped to [shape]. */
fun Modifier.aqCard(
    shape: Shape = AqShapes.card,
    elevation: AqElevation = AqElevation.E1,
): Modifier = this
    .aqShadow(elevation, shape)
    .clip(shape)
    .background(Aq.surface2)

/**
 * Hero surface: sand base + two radial glow blobs (glow alphas scaled by 0.85
 * in dark). Optionally draws the doodle over it. Palettes with hero headers
 * use [aqHeroGradient] instead.
 */
fun Modifier.aqHeroBackground(doodle: Boolean = false): Modifier {
    val useGradientHero = ThemeState.palette.heroHeaders
    if (useGradientHero) return this.aqHeroGradient(doodle)
    return this.drawWithCache {
        val w = size.width
        val h = size.height
        val d = density
        val sand = Aq.sand
        val glowMul = if (ThemeState.isDark) 0.85f else 1.0f
        val glow1 = Aq.heroGlow.copy(alpha = Aq.heroGlow.alpha * glowMul)
        val glow2 = Aq.heroGlow2.copy(alpha = Aq.heroGlow2.alpha * glowMul)

        // Glow offsets and heights shrink with headers shorter than 190dp.
        val glowScale = if (h > 0f) min(1f, h / (190f * d)) else 0f
        // With a 95dp header, glowScale is 0.5, so the first anchor sits 6.5dp above the top and
        // its vertical reach is 96.5dp.
        val g1c = Offset(w * 0.02f, -13f * d * glowScale)
        // The 1px floor keeps the gradient radius positive and the later g1a / g1r division finite
        // when the width is zero.
        val g1r = (w * 0.616f).coerceAtLeast(1f)
        val g1a = (193f * d * glowScale).coerceAtLeast(1f)
        val g2c = Offset(w * 0.98f, -82f * d * glowScale)
        val g2r = (w * 0.56f).coerceAtLeast(1f)
        val g2a = (177f * d * glowScale).coerceAtLeast(1f)

        val glow1B = Brush.radialGradient(listOf(glow2, glow2.copy(alpha = 0f)), center = g1c, radius = g1r)
        val glow2B = Brush.radialGradient(listOf(glow1, glow1.copy(alpha = 0f)), center = g2c, radius = g2r)
        val doodleTint = Aq.accent.copy(alpha = 0.05f)
        val doodleTile = aqDoodleTile

        onDrawBehind {
            drawRect(sand)
            // Elliptical glows: scale Y about the anchor, then draw the circle.
            val s1 = g1a / g1r
            withTransform({ scale(scaleX = 1f, scaleY = s1, pivot = g1c) }) {
                drawCircle(glow1B, radius = g1r, center = g1c)
            }
            val s2 = g2a / g2r
            withTransform({ scale(scaleX = 1f, scaleY = s2, pivot = g2c) }) {
                drawCircle(glow2B, radius = g2r, center = g2c)
            }
            if (doodle) {
                aqDrawDoodle(doodleTint, doodleTile)
            }
        }
    }
}

/**
 * Gradient hero ([Aq.heroBrush] + radial glows + optional doodle).
 */
fun Modifier.aqHeroGradient(doodle: Boolean = false): Modifier = this.drawWithCache {
    val w = size.width
    val h = size.height
    val base = Aq.heroBrush
    val glow1 = Aq.heroGlow
    val glow2 = Aq.heroGlow2
    // The 1px floors keep both radial gradients valid when the width is zero.
    val d1r = (w * 0.31f).coerceAtLeast(1f)
    val d2r = (w * 0.34f).coerceAtLeast(1f)
    // The centers mix width and height; at 400 by 200px, d1 sits at (340, 60) and d2 at (60, 180).
    val d1 = Brush.radialGradient(
        listOf(glow1, glow1.copy(alpha = 0f)),
        center = Offset(w * 0.85f, -h * 0.40f + w * 0.35f),
        radius = d1r,
    )
    val d2 = Brush.radialGradient(
        listOf(glow2, glow2.copy(alpha = 0f)),
        center = Offset(w * 0.15f, h * 1.7f - w * 0.40f),
        radius = d2r,
    )
    val doodleTint = Aq.onHero.copy(alpha = 0.07f)
    val doodleTile = aqDoodleTile
    onDrawBehind {
        drawRect(base)
        drawRect(d1)
        drawRect(d2)
        if (doodle) {
            aqDrawDoodle(doodleTint, doodleTile)
        }
    }
}

/**
 * Drawn glass bar = glassBg at >= 0.9 alpha + optional 1dp top / bottom hairlines.
 */
fun Modifier.aqGlass(
    shape: Shape = RectangleShape,
    topBorder: Boolean = true,
    bottomBorder: Boolean = false,
): Modifier {
    val glassBgColor = Aq.glassBg
    // This floors the bar's opacity at 0.9 without lowering a more opaque color, so a 0.7 glassBg
    // draws at 0.9 and a 0.95 one stays 0.95.
    val bg = if (glassBgColor.alpha >= 0.9f) glassBgColor else glassBgColor.copy(alpha = 0.9f)
    val hair = Aq.glassBorder
    return this
        .clip(shape)
        .background(bg)
        .drawBehind {
            // drawBehind follows background in the chain, so the hairlines paint over the fill;
            // the bottom one is inset by its own thickness to stay inside the clip.
            val stroke = 1.dp.toPx()
            if (topBorder) {
                drawRect(hair, topLeft = Offset.Zero, size = Size(size.width, stroke))
            }
            if (bottomBorder) {
                drawRect(
                    hair,
                    topLeft = Offset(0f, size.height - stroke),
                    size = Size(size.width, stroke),
                )
            }
        }
}

/**
 * A 2dp teal -> hero-glow gradient ring drawn just outside the content's circle.
 * Does nothing when [enabled] is false.
 */
fun Modifier.aqAvatarRing(enabled: Boolean = true): Modifier {
    if (!enabled) return this
    val teal = Aq.teal
    val glow = Aq.heroGlow.copy(alpha = 1f)
    return this.drawBehind {
        val stroke = 2.dp.toPx()
        // The stroke is centered on this radius, so the 2dp ring covers 1dp to 3dp beyond the
        // content's inscribed circle.
        val outerR = size.minDimension / 2f + 2.dp.toPx()
        drawCircle(
            brush = Brush.linearGradient(
                colors = listOf(teal, glow),
                start = Offset.Zero,
                end = Offset(size.width, size.height),
            ),
            radius = outerR,
            center = Offset(size.width / 2f, size.height / 2f),
            style = Stroke(width = stroke),
        )
    }
}

/**
 * Message bubble: background (gradient for own, bubbleIn color otherwise) +
 * bubble shape + the bubble shadow, and padding that leaves room for the tail
 * side. [own] picks own vs in; [tail] is passed to the bubble shape.
 */
fun Modifier.aqBubble(own: Boolean, tail: Boolean): Modifier {
    val shape = if (own) AqShapes.BubbleOut(tail) else AqShapes.BubbleIn(tail)
    val tailGutter = AqShapes.bubbleTailGutter
    // The shadow comes before the background so it renders beneath it, and the padding comes after
    // so the fill covers the tail gutter; the gutter goes at the end for own bubbles and at the
    // start for incoming ones.
    return this
        .aqShadow(AqElevation.Bubble, shape)
        .let { m ->
            if (own) m.background(Aq.bubbleOwnBrush, shape)
            else m.background(Aq.bubbleIn, shape)
        }
        .padding(
            start = if (own) 12.dp else 12.dp + tailGutter,
            end = if (own) 12.dp + tailGutter else 12.dp,
            top = 8.dp,
            bottom = 7.dp,
        )
}

/**
 * Shimmer placeholder: neutral [Aq.skeletonBase] fill with an [Aq.skeletonShine]
 * highlight sweep on a 1.4s loop. With reduced motion the fill tone pulses
 * between the two instead of sweeping.
 */
@Composable
fun AqShimmerBlock(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(10.dp),
) {
    // The transition runs in both modes; reduced motion only changes how each frame is drawn.
    val infinite = rememberInfiniteTransition(label = "aqShimmer")
    val progress = infinite.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = AqMotion.SHIMMER, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "aqShimmerProgress",
    )
    val base = Aq.skeletonBase
    val shine = Aq.skeletonShine
    val reduced = ThemeState.reducedMotion

    Box(
        modifier = modifier
            .clip(shape)
            .drawBehind {
                // progress is read inside the draw lambda, so each frame only redraws and does not
                // recompose. The pulse is a triangle wave peaking at 0.8 when progress is 0.5, so
                // the fill never fully reaches shine.
                if (reduced) {
                    // Reduced motion: pulse the fill tone instead of sweeping a band.
                    drawRect(lerp(base, shine, (if (progress.value < 0.5f) progress.value else 1f - progress.value) * 2f * 0.8f))
                    return@drawBehind
                }
                // Centers run from -width to 2·width, and the band spans 0.6·width either side. At
                // progress 0 it lies between -1.6w and -0.4w, fully off-left, and at 1 it lies
                // between 1.4w and 2.6w. The end point's 0.35·height drop tilts the band.
                val width = size.width.coerceAtLeast(1f)
                // Sweep the band from off-left to off-right.
                val offset = -width + progress.value * 3f * width
                drawRect(base)
                drawRect(
                    brush = Brush.linearGradient(
                        colors = listOf(
                            base,
                            shine,
                            base,
                        ),
                        start = Offset(offset - width * 0.6f, 0f),
                        end = Offset(offset + width * 0.6f, size.height * 0.35f),
                    ),
                )
            },
    )
}
