package com.pelnotix.staff.ui.quickreplies

import com.pelnotix.staff.data.QuickReply

/** Screen state. [loading] gates the skeleton; [adding]/[saveError] drive the add dialog. */
data class QuickRepliesState(
  val loading: Boolean = true,
  val items: List<QuickReply> = emptyList(),
  val loadError: String? = null,
  val adding: Boolean = false,
  val saveError: String? = null,
  val refreshing: Boolean = false,
)
