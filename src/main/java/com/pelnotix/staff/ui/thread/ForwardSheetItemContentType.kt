/*
 * Maps a list index to the content type computed for that item.
 */
package com.pelnotix.staff.ui.thread

import com.pelnotix.staff.data.ChatItem

private class ForwardSheetItemContentType(
  private val contentType: (ChatItem) -> Any?,
  private val items: List<ChatItem>
) : (Int) -> Any? {
  /**
   * An index outside items throws instead of returning null.
   */
  override fun invoke(index: Int) = contentType(items[index])
}
