/*
 * Renders the quick-replies list body, picking one of three layouts from the shared screen state:
 * placeholder rows while loading, an empty state when no replies exist, or an intro row followed
 * by the filtered pairs in shown. Each card's edit, copy and delete callbacks are built here, and
 * edit and delete hand the chosen reply back through the shared mutable states.
 */
package com.pelnotix.staff.ui.quickreplies

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.data.QuickReply
import com.pelnotix.staff.ui.theme.AqSkeletonRow
import kotlinx.coroutines.CoroutineScope

/**
 * Content of the refresh box: a loading skeleton, the empty state, or the
 * filtered list of quick replies.
 */
internal class QuickRepliesBoxContent(
  private val stDelegate: State<QuickRepliesState>,
  private val vm: QuickRepliesViewModel,
  private val openAdd: () -> Unit,
  private val shown: List<Pair<Int, QuickReply>>,
  private val q: String,
  private val clipboard: ClipboardManager,
  private val scope: CoroutineScope,
  private val editingDelegate: MutableState<QuickReply?>,
  private val host: SnackbarHostState,
  private val deletingDelegate: MutableState<QuickReply?>,
) {
  @Composable
  operator fun invoke(boxScope: BoxScope) {
    LazyColumn(
      modifier = Modifier.fillMaxSize(),
      contentPadding = PaddingValues(top = 6.dp, bottom = 120.dp),
    ) {
      // Loading is checked first, so the skeleton wins even while items is still empty; the empty
      // state tests the unfiltered items, so a filter with no hits gives the nomatch row instead.
      when {
        // Four fixed placeholder rows, each 30.dp tall.
        stDelegate.value.loading -> items(4) { AqSkeletonRow(30.dp) }
        stDelegate.value.items.isEmpty() -> item(key = "empty") {
          ShoppyEmptyState(
            title = "No quick replies yet",
            subtitle = "Tap + to add one",
            actionLabel = "Add quick reply",
            onAction = openAdd,
          )
        }
        else -> {
          item(key = "intro") { QuickRepliesIntro() }
          if (shown.isEmpty()) item(key = "nomatch") { with(QuickRepliesNoMatchesContent(q)) { invoke() } }
          // Rows are keyed by reply id, so ids in shown must be unique (Compose rejects duplicate
          // keys), and stable keys let animateItem track moved rows.
          itemsIndexed(
            items = shown,
            key = { _, p -> p.second.id },
          ) { _, p ->
            // animateItem() animates layout changes when the visible list mutates
            // (filter applied, id removed): neighbours glide into the gap instead of jumping.
            Box(Modifier.animateItem()) {
              // The card number is the pair's Int, not the row position: a pair (5, r) shown first
              // still displays 5.
              val (idx, r) = p
              // Each action is remembered against p, so it is rebuilt only when that row's pair
              // changes.
              val onEdit = remember(vm, p) { QuickRepliesEditAction(vm, p, editingDelegate) }
              val onCopy = remember(clipboard, p, scope) { QuickRepliesCopyAction(clipboard, p, scope, host) }
              // Only marks the reply as pending deletion in the shared state; nothing is removed
              // here.
              val onDelete: () -> Unit = remember(p) { { deletingDelegate.value = p.second } }
              QuickRepliesCard(
                number = idx,
                reply = r,
                onEdit = onEdit,
                onCopy = onCopy,
                onDelete = onDelete,
              )
            }
          }
        }
      }
    }
  }
}
