package com.pelnotix.staff.ui.thread

import com.pelnotix.staff.data.GroupInfo

/**
 * Matches an @ mention still being typed at the end, with up to 30 characters after it.
 */
internal val GROUP_THREAD_MENTION_TAIL = Regex("(?:^|\\s)@[^\\s@]{0,30}$")

/** The header's privacy line: the member count, then the privacy label, e.g. "12 members · Only admins can send". */
internal fun groupThreadPrivacyText(g: GroupInfo): String =
    (if (g.membersCount == 1) "1 member" else "${g.membersCount} members") + " · " + g.privacy.label
