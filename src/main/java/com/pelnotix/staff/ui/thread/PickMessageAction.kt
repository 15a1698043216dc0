package com.pelnotix.staff.ui.thread

import com.pelnotix.staff.data.Message

/**
 * Click handler for a search result: hands the picked message to [onPick].
 */
internal class PickMessageAction(
    private val onPick: (Message) -> Unit,
    private val m: Message,
) : () -> Unit {
    /**
     * Each result row gets its own handler with its message already bound.
     */
    override fun invoke() {
        onPick(m)
    }
}
