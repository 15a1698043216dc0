package com.pelnotix.staff.ui.chats

import com.pelnotix.staff.data.ChatCounters
import com.pelnotix.staff.data.ChatItem
import com.pelnotix.staff.data.CustomerGroup

/**
 * The defaults describe the first load, with loading true and both lists empty.
 */
data class ChatsState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val busy: Boolean = false,
    // A reload that keeps the rows on screen.
    val reloading: Boolean = false,
    val pinned: List<ChatItem> = emptyList(),
    val items: List<ChatItem> = emptyList(),
    val nextCursor: String? = null,
    val errorText: String? = null,
    val offline: Boolean = false,
    // Filter state: `filter` is the selected tab ("all" = no filter), `labelId` scopes to one
    // label, `query` is the search text.
    val filter: String = "all",
    val labelId: Long? = null,
    val query: String = "",
    val counters: ChatCounters = ChatCounters.ZERO,
    val totalUnread: Int = 0,
    // Typing indicator text keyed by chat key.
    val typing: Map<String, String> = emptyMap(),
    val labels: List<CustomerGroup> = emptyList(),
    // Bumped on every mute/unmute so rows re-read `vm.isMuted(item)`.
    val muteVersion: Int = 0,
) {
    /**
     * A null cursor means no further page can be requested.
     */
    val hasMore get() = nextCursor != null
    /**
     * True only when neither pinned nor regular chats are present.
     */
    val isEmpty get() = pinned.isEmpty() && items.isEmpty()

    /** Name of the active label filter, resolved from [labels]; null when no label filter is set. */
    val labelName get() = labelId?.let { id -> labels.find { it.id == id }?.name }
}
