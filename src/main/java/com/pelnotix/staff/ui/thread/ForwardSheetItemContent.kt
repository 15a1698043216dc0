/*
 * Renders one row of the forward list by index. It marks the row selected when a selected entry
 * shares its key, and hands ForwardRow a remembered toggle.
 */
package com.pelnotix.staff.ui.thread

import android.view.View
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pelnotix.staff.data.ChatItem

private class ForwardSheetItemContent(
  private val items: List<ChatItem>,
  private val view: View,
  private val selected: MutableState<List<ChatItem>>
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    val item = items[index]
    // Matching is by key, not object equality, so another instance with the same key still shows
    // as selected.
    val isSelected = selected.value.any { it.key == item.key }
    // The lambda captures the selected state holder itself, not its current list.
    val toggle = remember(view, item) { { toggle(view, selected, item) } }
    ForwardRow(item, isSelected, toggle)
  }
}
