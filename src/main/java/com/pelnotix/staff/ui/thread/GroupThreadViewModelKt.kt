package com.pelnotix.staff.ui.thread

/**
 * Matches an @ mention still being typed at the end, with up to 30 characters after it.
 */
internal val GROUP_THREAD_MENTION_TAIL = Regex("(?:^|\\s)@[^\\s@]{0,30}$")
