package com.pelnotix.staff.ui.thread

import com.pelnotix.staff.data.MemberRef
import com.pelnotix.staff.data.Message

/**
 * All the per-message callbacks the shared thread list needs, bundled in one
 * object.
 */
class ThreadListActions(
    val onLongPress: (Message) -> Unit,
    val onImage: (Message) -> Unit,
    val onPlay: (Message) -> Unit,
    val onSpeed: () -> Unit,
    val onSeek: (Message, Float) -> Unit,
    val onRetry: (Message) -> Unit,
    val onQuote: (Long) -> Unit,
    val onFile: (Message) -> Unit,
    val onSwipeReply: ((Message) -> Unit)?,
    val onReaction: ((Message, String?) -> Unit)?,
    val onSenderClick: ((MemberRef) -> Unit)?, val onLoadOlder: () -> Unit, val onLoadNewer: () -> Unit, val onJumpLatest: () -> Unit
)
