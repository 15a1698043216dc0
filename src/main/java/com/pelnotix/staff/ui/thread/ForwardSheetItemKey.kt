/*
 * Maps a list index to the key computed for the item there.
 */
package com.pelnotix.staff.ui.thread

import com.pelnotix.staff.data.ChatItem

private class ForwardSheetItemKey(
  private val key: (ChatItem) -> Any,
  private val items: List<ChatItem>
) : (Int) -> Any {
  /**
   * Throws for an index outside items.
   */
  override fun invoke(index: Int) = key(items[index])
}
