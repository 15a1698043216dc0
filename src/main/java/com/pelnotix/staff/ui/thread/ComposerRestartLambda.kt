/*
 * Lets recomposition re-run one composer call: an instance captures every argument of that call,
 * and each invoke replays restartComposerGroup with all of them. The captured changed, changed1
 * and defaults values go through unaltered. Only the Composer and the Int that arrive with each
 * invoke are new per call.
 */
package com.pelnotix.staff.ui.thread

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.pelnotix.staff.data.Message

/** Re-runs the composer group with its captured arguments when recomposition asks for it. */
class ComposerRestartLambda(
    val host: ThreadHost,
    val message: Message,
    val text: String,
    val secondMessage: Message,
    val list: List<*>,
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val thirdFlag: Boolean,
    val callback: Function1<*, *>,
    val modifier: Modifier,
    val fourthFlag: Boolean,
    val fifthFlag: Boolean,
    val secondList: List<*>,
    val secondCallback: Function1<*, *>,
    val thirdCallback: Function1<*, *>,
    val changed: Int,
    val changed1: Int,
    val defaults: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * p1 must be a Composer and p2 an Int, or the casts throw ClassCastException before
     * restartComposerGroup runs.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return restartComposerGroup(host, message, text, secondMessage, list, firstFlag, secondFlag, thirdFlag, callback, modifier, fourthFlag, fifthFlag, secondList, secondCallback, thirdCallback, changed, changed1, defaults, p1 as Composer, p2 as Int)
    }
}
