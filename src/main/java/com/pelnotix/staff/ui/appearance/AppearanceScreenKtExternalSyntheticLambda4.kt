package com.pelnotix.staff.ui.appearance

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/** Draw callback that hands its captured values on to the appearance screen's draw code. */
class AppearanceScreenKtExternalSyntheticLambda4(
    val text: String,
    val value1: Long,
    val value2: Long,
    val value3: Long,
    val flag: Boolean,
    val value4: Long,
) : (DrawScope) -> Unit {
    /**
     * Passes the captured text, the four Long values, the flag and the draw scope on in that fixed
     * order, so the callee's parameters must keep that order.
     */
    override fun invoke(drawScope: DrawScope) {
        drawScope.drawWallpaperUnderlay(
            text, Color(value1.toULong()), Color(value2.toULong()), Color(value3.toULong()), flag,
            Color(value4.toULong()),
        )
    }
}
