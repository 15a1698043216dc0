/*
 * Immutable snapshot of one opened group's read-only history: the messages loaded so far, the
 * paging and loading flags, an error, and a privacy notice text.
 */
package com.pelnotix.staff.ui.owner

import com.pelnotix.staff.data.GroupInfo
import com.pelnotix.staff.data.Message
import com.pelnotix.staff.data.OwnerGroupRow

data class OwnerGroupHistory(
    val groupId: Long,
    val row: OwnerGroupRow,
    val group: GroupInfo? = null,
    val messages: List<Message> = emptyList(),
    val hasMore: Boolean = false,
    val loading: Boolean = true,
    val loadingOlder: Boolean = false,
    val error: String? = null,
    val privateText: String? = null,
)
