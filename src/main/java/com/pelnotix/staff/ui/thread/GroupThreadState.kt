package com.pelnotix.staff.ui.thread

import com.pelnotix.staff.data.GroupInfo
import com.pelnotix.staff.data.GroupViewer
import com.pelnotix.staff.data.MemberRef
import com.pelnotix.staff.data.Message
import com.pelnotix.staff.data.PinRef
import com.pelnotix.staff.data.QuickReply

/** Immutable state for the group chat screen. */
data class GroupThreadState(
    val loading: Boolean = true,
    val error: String? = null,
    val group: GroupInfo? = null,
    val viewer: GroupViewer? = null,
    val messages: List<Message> = emptyList(),
    val pinned: List<PinRef> = emptyList(),
    val membersPreview: List<MemberRef> = emptyList(),
    val typing: List<String> = emptyList(),
    val replyTo: Message? = null,
    val editing: Message? = null,
    val hasMore: Boolean = false,
    val hasMoreAfter: Boolean = false,
    val loadingOlder: Boolean = false,
    val loadingNewer: Boolean = false,
    val highlightId: Long? = null,
    val scrollTo: ThreadScrollRequest? = null,
    val gone: String? = null,
    val goneName: String? = null,
    // Message id the "New" divider is anchored to.
    val unreadDividerId: Long? = null,
    val unreadDividerCount: Int = 0,
    val quickReplies: List<QuickReply> = emptyList(),
    val offline: Boolean = false,
    val hiddenIds: Set<Long> = emptySet(),
    val newWhileAway: Int = 0,
    val mentionCandidates: List<MemberRef> = emptyList(),
    // Search overlay.
    val searchOpen: Boolean = false,
    val searchQuery: String = "",
    val searching: Boolean = false,
    val searchDone: Boolean = false,
    val searchResults: List<Message> = emptyList(),
    val searchError: String? = null,
    val privateText: String? = null,
)
