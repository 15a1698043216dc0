/*
 * Copies the text of the reply held in p's second slot to the clipboard, then shows a "Copied"
 * snackbar. Being a () -> Unit it can be passed straight in as a copy callback; the Int in p is
 * not read.
 */
package com.pelnotix.staff.ui.quickreplies

import androidx.compose.material3.SnackbarHostState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import com.pelnotix.staff.data.QuickReply

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class QuickRepliesCopyAction(
    private val clipboard: ClipboardManager,
    private val p: Pair<Int, QuickReply>,
    private val scope: CoroutineScope,
    private val host: SnackbarHostState,
) : () -> Unit {
    override operator fun invoke() {
        clipboard.setText(annotatedString = AnnotatedString(text = p.second.text))
        // showSnackbar suspends until the snackbar is dismissed, so it is launched in scope
        // instead of blocking; the clipboard write has already finished synchronously.
        scope.launch { host.showSnackbar("Copied") }
    }
}
