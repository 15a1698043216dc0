package com.pelnotix.staff.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/**
 * Shared corner shapes and chat bubble shapes.
 */
object AqShapes {
    val Card: Shape = RoundedCornerShape(20.dp)
    val CardLarge: Shape = RoundedCornerShape(24.dp)
    val SheetTop: Shape = RoundedCornerShape(24.dp, 24.dp, 0.dp, 0.dp)
    val Sheet: Shape = RoundedCornerShape(28.dp, 28.dp, 0.dp, 0.dp)
    val Dialog: Shape = RoundedCornerShape(24.dp)
    /**
     * Percent form: 50 rounds both ends fully at any height.
     */
    val Pill: Shape = RoundedCornerShape(50)
    /**
     * This getter builds a new shape on every read. The other shapes here are created once.
     */
    val Chip: Shape get() = RoundedCornerShape(12.dp)
    val Field: Shape = RoundedCornerShape(14.dp)
    val Button: Shape = RoundedCornerShape(16.dp)
    val ButtonSmall: Shape = RoundedCornerShape(11.dp)
    val Fab: Shape = RoundedCornerShape(18.dp)
    val Composer: Shape = RoundedCornerShape(24.dp)
    val Tag: Shape = RoundedCornerShape(6.dp)
    val IconTile: Shape = RoundedCornerShape(10.dp)
    val Tile: Shape = RoundedCornerShape(12.dp)
    val Quote: Shape = RoundedCornerShape(10.dp)
    val GroupAvatar: Shape = RoundedCornerShape(30)

    /**
     * Built once, so BubbleIn and BubbleOut return the same instance for the same flag.
     */
    private val bubbleInTail: Shape = AqBubbleShape(false, true)
    private val bubbleInPlain: Shape = AqBubbleShape(false, false)
    private val bubbleOutTail: Shape = AqBubbleShape(true, true)
    private val bubbleOutPlain: Shape = AqBubbleShape(true, false)
    fun BubbleIn(first: Boolean): Shape = if (first) bubbleInTail else bubbleInPlain
    fun BubbleOut(first: Boolean): Shape = if (first) bubbleOutTail else bubbleOutPlain

    /** Trailing gutter a tail leaves so its curve fits its own row. */
    val BubbleTailGutter = 8.dp
}

/**
 * Appends one closed contour to path, clockwise from the top edge, with its own radius per corner.
 * Nothing clamps the radii, so adjacent radii summing past a side make the edges overlap. A zero
 * radius gives a square corner.
 */
fun aqAddRoundRect(path: Path, l: Float, t: Float, r: Float, b: Float, tl: Float, tr: Float, br: Float, bl: Float) {
    // Cubic Bezier control factor approximating a quarter circle.
    val k = 0.5523f
    // With k, a radius of 20 puts each control point 11.05 from the start of its curve.
    path.moveTo(l + tl, t); path.lineTo(r - tr, t); path.cubicTo(r - tr + tr * k, t, r, t + tr - tr * k, r, t + tr)
    path.lineTo(r, b - br); path.cubicTo(r, b - br + br * k, r - br + br * k, b, r - br, b)
    path.lineTo(l + bl, b); path.cubicTo(l + bl - bl * k, b, l, b - bl + bl * k, l, b - bl)
    path.lineTo(l, t + tl); path.cubicTo(l, t + tl - tl * k, l + tl - tl * k, t, l + tl, t)
    path.close()
}
