package com.pelnotix.staff.ui.thread

import com.pelnotix.staff.data.Conversation
import com.pelnotix.staff.data.Message
import com.pelnotix.staff.data.PinRef
import com.pelnotix.staff.data.QuickReply

/**
 * Immutable UI state for one conversation thread; each change is a copy() with new values, and
 * equality compares every field. The defaults describe the screen before the first load: loading
 * is true, there is no conversation, every list is empty and nothing is selected. hasMore and
 * loadingOlder cover paging back through older messages, while hasMoreAfter and loadingNewer cover
 * appending newer ones.
 */
data class ThreadState(
    val loading: Boolean = true,
    val error: String? = null,
    val conversation: Conversation? = null,
    /** The loaded messages that render in the thread. */
    val messages: List<Message> = emptyList(),
    val hasMore: Boolean = false,
    val loadingOlder: Boolean = false,
    val quickReplies: List<QuickReply> = emptyList(),
    val customerTyping: Boolean = false,
    val replyTo: Message? = null,
    val unreadDividerId: Long? = null,
    /** Unread count for the divider label. */
    val unreadDividerCount: Int = 0,
    val muted: Boolean = false,
    val statusBusy: Boolean = false,
    // ── in-thread search ──
    val searchOpen: Boolean = false,
    val searchQuery: String = "",
    val searching: Boolean = false,
    val searchDone: Boolean = false,
    val searchResults: List<Message> = emptyList(),
    val searchError: String? = null,
    // ── mute duration / pins / edit / jump-to-message ──
    /** End of the current timed mute, or null. */
    val mutedUntil: String? = null,
    /** Messages newer than the last one loaded exist. False for a normal
     *  "newest" window. */
    val hasMoreAfter: Boolean = false,
    /** An append of newer messages is in flight. */
    val loadingNewer: Boolean = false,
    /** Conversation pins. */
    val pinned: List<PinRef> = emptyList(),
    /** The own message being edited in the composer, or null = composing new. */
    val editing: Message? = null,
    /** Message currently showing a focus highlight. */
    val highlightId: Long? = null,
    /** One-shot "scroll the rendered list to this message" instruction. */
    val scrollTo: ThreadScrollRequest? = null,
    /** The last read came from the local cache instead of the network. */
    val offline: Boolean = false,
    /** Message ids hidden locally; their bubbles do not render. */
    val hiddenIds: Set<Long> = emptySet(),
    /** Messages that arrived while the user is scrolled up reading history.
     *  0 = caught up. */
    val newWhileAway: Int = 0,
    val privateText: String? = null,
)
