/*
 * Handles editing a reply: clears the view model's dialog error, then puts p's reply into the
 * editing state. The Int in p is not used.
 */
package com.pelnotix.staff.ui.quickreplies

import androidx.compose.runtime.MutableState

import com.pelnotix.staff.data.QuickReply

internal class QuickRepliesEditAction(
    private val vm: QuickRepliesViewModel,
    private val p: Pair<Int, QuickReply>,
    private val editing: MutableState<QuickReply?>,
) : () -> Unit {
    override operator fun invoke() {
        vm.clearDialogError()
        editing.value = p.second
    }
}
