/*
 * Draws the quick reply at an index of items as a composer chip, and a click on it fills the
 * host's draft with that reply's text.
 */
package com.pelnotix.staff.ui.thread

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.pelnotix.staff.data.QuickReply

internal class ThreadQuickReplyItem(
    private val items: List<QuickReply>,
    private val host: ThreadHost,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        val reply = items[index]
        // Keying remember on host and reply keeps the same click lambda across recompositions
        // until either one changes.
        val onClick = remember(host, reply) { quickReplyClick(host, reply) }
        ComposerQuickChip(reply.text, onClick)
    }
}

/** Tapping a quick-reply chip puts its text in the composer. */
internal fun quickReplyClick(host: ThreadHost, reply: QuickReply): () -> Unit = { host.fillDraft(reply.text) }
