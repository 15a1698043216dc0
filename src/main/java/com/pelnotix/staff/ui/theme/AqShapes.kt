/*
 * Collects the app's shared shapes in one object, plus a helper that builds a rounded-rectangle
 * path where each corner has its own radius. Most shapes are created once and reused. Chat bubbles
 * use four cached AqBubbleShape instances, and BubbleIn or BubbleOut picks one of them by the
 * first flag.
 */
package com.pelnotix.staff.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/**
 * Shared corner shapes and chat bubble shapes.
 */
object AqShapes {
    val card: Shape = RoundedCornerShape(20.dp)
    val cardLarge: Shape = RoundedCornerShape(24.dp)
    val sheetTop: Shape = RoundedCornerShape(24.dp, 24.dp, 0.dp, 0.dp)
    val sheet: Shape = RoundedCornerShape(28.dp, 28.dp, 0.dp, 0.dp)
    val dialog: Shape = RoundedCornerShape(24.dp)
    /**
     * This is percent-based: 50 percent of the shorter side turns both ends into full semicircles
     * at any size.
     */
    val pill: Shape = RoundedCornerShape(50)
    /**
     * This is a getter, so each read builds a new shape, unlike the stored values around it.
     */
    val chip: Shape get() = RoundedCornerShape(12.dp)
    val field: Shape = RoundedCornerShape(14.dp)
    val button: Shape = RoundedCornerShape(16.dp)
    val buttonSmall: Shape = RoundedCornerShape(11.dp)
    val fab: Shape = RoundedCornerShape(18.dp)
    val composer: Shape = RoundedCornerShape(24.dp)
    val tag: Shape = RoundedCornerShape(6.dp)
    val iconTile: Shape = RoundedCornerShape(10.dp)
    val tile: Shape = RoundedCornerShape(12.dp)
    val quote: Shape = RoundedCornerShape(10.dp)
    val groupAvatar: Shape = RoundedCornerShape(30)

    private val bubbleInTail: Shape = AqBubbleShape(false, true)
    private val bubbleInPlain: Shape = AqBubbleShape(false, false)
    private val bubbleOutTail: Shape = AqBubbleShape(true, true)
    private val bubbleOutPlain: Shape = AqBubbleShape(true, false)
    /**
     * Both selectors return cached instances, so repeated calls give back the same object.
     */
    fun BubbleIn(first: Boolean): Shape = if (first) bubbleInTail else bubbleInPlain
    fun BubbleOut(first: Boolean): Shape = if (first) bubbleOutTail else bubbleOutPlain

    /** Trailing gutter a tail leaves so its curve fits its own row. */
    val bubbleTailGutter = 8.dp
}

/**
 * Appends a closed, clockwise rounded rectangle to path. Radii are not clamped, so each side must
 * be at least as long as the sum of its two corner radii.
 */
fun aqAddRoundRect(path: Path, l: Float, t: Float, r: Float, b: Float, tl: Float, tr: Float, br: Float, bl: Float) {
    // Cubic Bezier control factor approximating a quarter circle.
    val k = 0.5523f
    // With tr = 10, the top-right curve runs from (r - 10, t) to (r, t + 10), and each control
    // point sits 5.523 from its end toward the corner.
    path.moveTo(l + tl, t); path.lineTo(r - tr, t); path.cubicTo(r - tr + tr * k, t, r, t + tr - tr * k, r, t + tr)
    path.lineTo(r, b - br); path.cubicTo(r, b - br + br * k, r - br + br * k, b, r - br, b)
    path.lineTo(l + bl, b); path.cubicTo(l + bl - bl * k, b, l, b - bl + bl * k, l, b - bl)
    path.lineTo(l, t + tl); path.cubicTo(l, t + tl - tl * k, l + tl - tl * k, t, l + tl, t)
    path.close()
}
