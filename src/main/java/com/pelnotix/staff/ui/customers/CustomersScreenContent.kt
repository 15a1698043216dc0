/*
 * Builds the customers list as one LazyColumn in one of three shapes, chosen from the state: a
 * skeleton while loading, a single empty-state item when there are no rows, or one item per row
 * followed by an optional load-more item. Each row receives the chat flags, callbacks, coroutine
 * scope, snackbar host and the two `MutableState` id holders exactly as they were passed in.
 */
package com.pelnotix.staff.ui.customers

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelnotix.staff.data.CustomerRow

import kotlinx.coroutines.CoroutineScope

/** Conteúdo do `LazyColumn` principal (loading / vazio / lista / "carregar mais"). */
@Composable
internal fun BoxScope.CustomersScreenContent(
    state: State<CustomersState>,
    viewModel: CustomersViewModel,
    chatPrivate: Boolean,
    onOpenChat: (Long) -> Unit,
    scope: CoroutineScope,
    myId: Long,
    privateNoticeId: MutableState<Long?>,
    host: SnackbarHostState,
    infoId: MutableState<Long?>,
) {
    val modifier = Modifier.fillMaxSize()
    val values = PaddingValues(start = 0.dp, top = 8.dp, end = 0.dp, bottom = 32.dp)
    LazyColumn(modifier = modifier, contentPadding = values) {
        if (state.value.loading) {
            // Loading is checked first, so the skeleton wins even if rows exist. The view model
            // sets `loading` only while the list is still empty.
            item(key = "skel") { skeletonContent() }
        } else if (state.value.items.isEmpty()) {
            item(key = "empty") { emptyCustomersContent(viewModel, state) }
        } else {
            // `last()` is safe here because the empty case was handled above.
            val lastId = state.value.items.last().customer.id
            val rows = state.value.items
            // LazyColumn needs unique keys. `loadMore` skips rows whose id is already listed, so
            // appended pages do not repeat a key.
            val rowKey: (CustomerRow) -> Any = { it.customer.id }
            items(items = rows, key = rowKey) { row ->
                customerRowContent(
                    row,
                    chatPrivate,
                    myId,
                    lastId,
                    onOpenChat,
                    scope,
                    viewModel,
                    privateNoticeId,
                    host,
                    infoId
                )
            }
            // Shown only after the rows and only while `hasMore` is true.
            if (state.value.hasMore) {
                item(key = "more") { loadMoreContent(viewModel, state) }
            }
        }
    }
}
