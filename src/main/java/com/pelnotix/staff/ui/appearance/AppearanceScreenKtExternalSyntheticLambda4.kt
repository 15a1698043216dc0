package com.pelnotix.staff.ui.appearance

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
        `$r8$lambda$SvZtMdggbmCWcltz_MH8liXILPY`(text, value1, value2, value3, flag, value4, drawScope)
    }
}
