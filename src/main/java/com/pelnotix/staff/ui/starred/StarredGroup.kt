package com.pelnotix.staff.ui.starred

import com.pelnotix.staff.data.ChatRef
import com.pelnotix.staff.data.StarItem

/**
 * Private to this file; each instance pairs one chat with its items.
 */
private class StarredGroup(
  val chat: ChatRef,
  val items: List<StarItem>,
)
