package com.pelnotix.staff.data

/** A conversation waiting on a reply. */
data class AttentionItem(
    val conversationId: Long,
    val customerName: String,
    val customerAvatarUrl: String?,
    val staffName: String?,
    val waitingMinutes: Int,
)
