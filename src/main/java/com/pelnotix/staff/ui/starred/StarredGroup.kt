package com.pelnotix.staff.ui.starred

import com.pelnotix.staff.data.ChatRef
import com.pelnotix.staff.data.StarItem

/**
 * Each instance pairs one chat with its items.
 */
internal class StarredGroup(
  val chat: ChatRef,
  val items: List<StarItem>,
)
