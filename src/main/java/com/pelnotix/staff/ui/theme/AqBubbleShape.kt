package com.pelnotix.staff.ui.theme

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.min

/**
 * Chat-bubble outline with an optional tail, built in physical coordinates.
 *
 * Room for the tail is always reserved on one side: the right for sent bubbles
 * in LTR and for received bubbles in RTL, otherwise the left.
 */
internal class AqBubbleShape(
    private val own: Boolean,
    private val tail: Boolean,
) : Shape {

    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        // Sizes are in dp converted to pixels. At density 3, the tail strip is 24 px and the
        // corner radius 54 px.
        val scale = density.density
        val tailWidth = 8f * scale
        val radius = 18f * scale
        val innerRadius = 4f * scale

        // Put the reserved tail at the end for sent bubbles and at the start for
        // received bubbles under the requested layout direction.
        val tailOnRight = if (layoutDirection == LayoutDirection.Rtl) !own else own
        // The strip is reserved even when tail is false, so bubbles with and without a tail line
        // up.
        val bodyLeft = if (tailOnRight) 0f else tailWidth
        val bodyRight = if (tailOnRight) size.width - tailWidth else size.width
        val bodyTop = 0f
        val bodyBottom = size.height

        // Never let a very short or narrow bubble produce an invalid radius.
        val maxRadius = minOf(
            (bodyRight - bodyLeft) / 2f,
            (bodyBottom - bodyTop) / 2f,
        ).coerceAtLeast(0f)
        val outerRadius = min(radius, maxRadius)
        val squaredCornerRadius = min(innerRadius, maxRadius)
        val path = Path().apply {
            // With a tail, exactly one of the last two radii is squared: the third when the tail
            // is on the right, the fourth when it is on the left.
            aqAddRoundRect(
                this,
                bodyLeft,
                bodyTop,
                bodyRight,
                bodyBottom,
                outerRadius,
                outerRadius,
                if (tail && tailOnRight) squaredCornerRadius else outerRadius,
                if (!tail || tailOnRight) outerRadius else squaredCornerRadius,
            )
            if (tail) {
                val tailHeight = 15f * scale
                // Bubbles shorter than 15 dp get no tail, only the body.
                if (bodyBottom >= tailHeight) {
                    val tailTop = bodyBottom - tailHeight
                    val tailBottom = tailTop + tailHeight
                    if (tailOnRight) {
                        // The tail starts 3 dp inside the body so the two overlap. It ends at left
                        // + 11 dp, which is exactly size.width, filling the reserved strip.
                        val left = bodyRight - 3f * scale
                        moveTo(left, tailTop)
                        cubicTo(
                            left + 0.6f * scale,
                            tailTop + 6.5f * scale,
                            left + 4f * scale,
                            tailTop + 12.3f * scale,
                            left + 11f * scale,
                            tailBottom,
                        )
                        lineTo(left, tailBottom)
                        close()
                    } else {
                        // Mirror of the right tail: it spans x = 0 to 11 dp, which is 3 dp into
                        // the body.
                        val left = bodyLeft - tailWidth
                        val right = left + 11f * scale
                        moveTo(right, tailTop)
                        lineTo(right, tailBottom)
                        lineTo(left, tailBottom)
                        cubicTo(
                            left + 7f * scale,
                            tailTop + 12.3f * scale,
                            left + 10.4f * scale,
                            tailTop + 6.5f * scale,
                            right,
                            tailTop,
                        )
                        close()
                    }
                }
            }
        }
        // The tail makes this an arbitrary path, so Generic is used rather than a rounded outline.
        return Outline.Generic(path)
    }
}
