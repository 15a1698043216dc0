package com.pelnotix.staff.ui.thread

import com.pelnotix.staff.data.Message

/** A rendered item in the thread: a day separator, the unread separator, or a message bubble. */
sealed interface ThreadRow {
    /**
     * Plain classes, so rows with identical fields still compare unequal by identity.
     */
    class Day(val key: Long, val label: String, val anchor: String) : ThreadRow
    class Unread(val count: Int) : ThreadRow
    class Msg(val m: Message, val first: Boolean, val last: Boolean) : ThreadRow
}
