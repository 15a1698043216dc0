/*
 * Restart callback for one chat row: it holds every argument ChatRow takes and, when invoked with
 * a composer, composes ChatRow again with those same values. The state it keeps is fixed when it
 * is built, so each run shows the same item, text, count, flags, callbacks and modifier.
 */
package com.pelnotix.staff.ui.chats

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.pelnotix.staff.data.ChatItem

internal class ChatRowRecompose(
    private val item: ChatItem,
    private val text: String,
    private val count: Long,
    private val selected: Boolean,
    private val enabled: Boolean,
    private val onOpen: () -> Unit,
    private val onPin: () -> Unit,
    private val onMute: () -> Unit,
    private val onMenu: () -> Unit,
    private val modifier: Modifier,
    private val changed: Int,
    private val changed1: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * The change flags passed on are changed with its lowest bit forced on; the composer given
     * here is the one the row is composed into.
     */
    override fun invoke(composer: Composer, i: Int) {
        // The row as a composable lambda, run on the given composer (the lambda's lowered form).
        val row: @Composable () -> Unit = {
            ChatRow(
                item,
                text,
                count,
                selected,
                enabled,
                onOpen,
                onPin,
                onMute,
                onMenu,
                modifier,
            )
        }
        @Suppress("UNCHECKED_CAST")
        (row as (Composer, Int) -> Unit)(composer, (changed or 1))
    }
}
