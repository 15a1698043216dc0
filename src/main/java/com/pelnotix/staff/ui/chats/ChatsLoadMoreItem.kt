/*
 * Draws the footer row of a lazy chat list that pages in older chats. A centered box shows a
 * spinner while the shared state reports loadingMore, and otherwise shows a pill-shaped text
 * button that asks the view model to load more. Reading state.value inside invoke makes the row
 * recompose when that flag changes.
 */
package com.pelnotix.staff.ui.chats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqType

internal class ChatsLoadMoreItem(
    private val vm: ChatsViewModel,
    private val state: State<ChatsState>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Box(
            Modifier.fillMaxWidth().padding(vertical = 18.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The button is not shown while loading, so this row offers nothing to tap until the
            // flag clears.
            if (state.value.loadingMore) {
                CircularProgressIndicator(Modifier.size(26.dp), color = Aq.accent, strokeWidth = 2.5.dp)
            } else {
                Text(
                    "Load older chats",
                    Modifier
                        .clip(AqShapes.pill)
                        .clickable(role = Role.Button) { vm.loadMore() }
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    color = Aq.accentText, style = AqType.subhead,
                )
            }
        }
    }
}
