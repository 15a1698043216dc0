/*
 * Builds the owner staff list as one LazyColumn. The items go in a fixed order: an optional
 * requests item, an optional join-link item, then a loading skeleton, an empty item or the staff
 * rows. Every branch reads the same OwnerStaffState, and the callbacks and shared query and filter
 * states are passed through unchanged to the item composables.
 */
package com.pelnotix.staff.ui.owner

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelnotix.staff.data.StaffRow

// Pull-to-refresh LazyColumn content of the owner staff screen.
class OwnerStaffPullContent(
  private val st: State<OwnerStaffState>,
  private val waiting: Int,
  private val onOpenRequests: () -> Unit,
  private val onOpenJoinLink: () -> Unit,
  private val shown: List<StaffRow>,
  private val query: MutableState<String>,
  private val vm: OwnerStaffViewModel,
  private val onCreate: () -> Unit,
  private val filter: MutableState<String>,
  private val onOpenDetail: (Long) -> Unit,
) {
  /**
   * Declared as a BoxScope extension, so it can only be called inside a Box content lambda.
   */
  @Composable
  fun BoxScope.Content() {
    LazyColumn(
      Modifier.fillMaxSize(),
      contentPadding = PaddingValues(bottom = 104.dp),
    ) {
      // Reading the state once gives every condition below the same snapshot.
      val s = st.value
      // A waiting count of zero or less hides the requests item.
      if (!s.loading && waiting > 0) {
        item(key = "v3-requests") { OwnerStaffRequestsItem(waiting, st, onOpenRequests) }
      }
      // This counts s.rows, not shown, so 2 loaded rows show the join-link item and 4 do not; any
      // error hides it.
      if (!s.loading && s.error == null && s.rows.size <= 3) {
        item(key = "v3-joinlink") { OwnerStaffJoinLinkItem(onOpenJoinLink) }
      }
      if (s.loading) {
        item(key = "skeleton") { OwnerStaffSkeleton() }
      } else if (shown.isEmpty()) {
        item(key = "empty") { OwnerStaffEmptyItem(vm, st, query, filter, onCreate) }
      } else {
        // Keys are row ids, and Compose rejects duplicate keys, so ids in shown must be unique.
        items(shown.size, key = { shown[it].id }) { idx ->
          OwnerStaffRowItem(shown, idx, onOpenDetail)
        }
      }
    }
  }
}
