package com.pelnotix.staff.ui.chats

import com.pelnotix.staff.data.ApiException
import com.pelnotix.staff.data.ChatItem
import com.pelnotix.staff.data.GroupViewer
import com.pelnotix.staff.ui.main.ChatNav

/** The chat list's filters, as the server's `filter` values. "label" goes with a label id. */
val CHATS_FILTERS = listOf("all", "unread", "groups", "pinned", "resolved", "label")

/** The saved filter, or "all" for an unknown one and for "label" (its label isn't saved). */
fun chatsInitialFilter(saved: String): String = if (saved in CHATS_FILTERS && saved != "label") saved else "all"

/** Newest first. */
fun chatsSortRows(rows: List<ChatItem>): List<ChatItem> = rows.sortedByDescending { it.sortMs }

/** Whether [row] belongs in the list under [filter] (and [labelId] for the label filter). */
fun chatsRowFits(row: ChatItem, filter: String, labelId: Long?): Boolean = when (filter) {
    "unread" -> row.unread > 0
    "groups" -> row is ChatItem.GroupChat
    "pinned" -> row.pinned
    "resolved" -> row is ChatItem.DirectChat && row.conversation.resolved
    "label" -> labelId == null ||
        (row is ChatItem.DirectChat && row.conversation.customer.groups.any { it.id == labelId })
    else -> true
}

/**
 * Patch-or-insert [row]. A listed row is replaced where it stands, or moved to the top of its
 * list when [float] (a new message); pinning moves it between the two lists. A row not listed
 * comes in only when it fits the filter and no search is shown.
 */
fun chatsPlaceRow(s: ChatsState, row: ChatItem, float: Boolean): ChatsState {
    val inPinned = s.pinned.indexOfFirst { it.key == row.key }
    val inItems = s.items.indexOfFirst { it.key == row.key }
    if (inPinned < 0 && inItems < 0 && (s.query.isNotBlank() || !chatsRowFits(row, s.filter, s.labelId))) return s
    val pinned = s.pinned.filterNot { it.key == row.key }
    val items = s.items.filterNot { it.key == row.key }
    return if (row.pinned) {
        s.copy(
            pinned = if (inPinned >= 0 && !float) s.pinned.toMutableList().also { it[inPinned] = row } else listOf(row) + pinned,
            items = items,
        )
    } else {
        s.copy(
            pinned = pinned,
            items = if (inItems >= 0 && !float) s.items.toMutableList().also { it[inItems] = row } else chatsSortRows(items + row),
        )
    }
}

fun chatsWithUnread(row: ChatItem, unread: Int): ChatItem = when (row) {
    is ChatItem.DirectChat -> row.copy(unread = unread, conversation = row.conversation.copy(unread = unread))
    is ChatItem.GroupChat -> row.copy(unread = unread)
}

fun chatsWithPinned(row: ChatItem, pinned: Boolean): ChatItem = when (row) {
    is ChatItem.DirectChat -> row.copy(pinned = pinned, conversation = row.conversation.copy(pinned = pinned))
    is ChatItem.GroupChat -> row.copy(pinned = pinned)
}

/** What the row adds to the unread total (the server counts every unread message). */
fun chatsUnreadWeight(row: ChatItem): Int = row.unread.coerceAtLeast(0)

/** The group row with the viewer's own state: pin, mute, unread, role and key. */
fun chatsGroupFromViewer(row: ChatItem.GroupChat, viewer: GroupViewer): ChatItem.GroupChat = row.copy(
    pinned = viewer.pinned,
    muted = viewer.muted,
    mutedUntil = if (viewer.muted) viewer.mutedUntil else null,
    unread = viewer.unread,
    group = row.group.copy(viewerRole = viewer.role ?: row.group.viewerRole, viewerKey = viewer.key ?: row.group.viewerKey),
)

/** The server's message (or the Api's no-connection text), else [fallback]. */
fun chatsErrorText(e: Exception, fallback: String): String {
    val message = (e as? ApiException)?.message
    // "Request failed (500)" says less than the fallback.
    return if (message.isNullOrBlank() || message.startsWith("Request failed")) fallback else message
}

/** Opens the row's chat, at no particular message. */
fun chatsOpen(row: ChatItem, nav: ChatNav) = when (row) {
    is ChatItem.DirectChat -> nav.openDirect(row.id, 0L)
    is ChatItem.GroupChat -> nav.openGroup(row.id, 0L)
}
