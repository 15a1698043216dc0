package com.pelnotix.staff.ui.quickreplies

import com.pelnotix.staff.data.QuickReply

/** Screen state. [loading] gates the skeleton; [adding]/[dialogError] drive the add dialog. */
internal data class QuickRepliesState(
  val loading: Boolean = true,
  val items: List<QuickReply> = emptyList(),
  val error: String? = null,
  val adding: Boolean = false,
  val dialogError: String? = null,
  val refreshing: Boolean = false,
)
