/*
 * Result of one history fetch, which fetchHistory merges into OwnerGroupHistory.
 */
package com.pelnotix.staff.ui.owner

import com.pelnotix.staff.data.GroupInfo
import com.pelnotix.staff.data.Message

internal class OwnerGroupHistoryPage(val group: GroupInfo?, val messages: List<Message>, val hasMore: Boolean)
