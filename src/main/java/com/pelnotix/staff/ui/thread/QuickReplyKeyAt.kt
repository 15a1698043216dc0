/*
 * Turns a per-item key function into an index lookup for the quick replies in items.
 */
package com.pelnotix.staff.ui.thread

import com.pelnotix.staff.data.QuickReply

internal class QuickReplyKeyAt(
    private val key: (QuickReply) -> Any,
    private val items: List<QuickReply>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
