/*
 * Bundles one conversation with its loaded messages, paging flag, quick replies and pins.
 */
package com.pelnotix.staff.data

data class ThreadData(
    val conversation: Conversation,
    val messages: List<Message>,
    val hasMore: Boolean,
    val quickReplies: List<QuickReply>,
    val pinned: List<PinRef> = emptyList()
)
