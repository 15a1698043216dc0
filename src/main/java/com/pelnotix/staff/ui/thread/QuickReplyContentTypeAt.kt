/*
 * Turns a per-item content-type function into an index lookup, with the index read from items.
 */
package com.pelnotix.staff.ui.thread

import com.pelnotix.staff.data.QuickReply

internal class QuickReplyContentTypeAt(
    private val contentType: (QuickReply) -> Any?,
    private val items: List<QuickReply>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
