/*
 * Draws the message hit at a given list index, highlighting the current query and opening that hit
 * when the row is tapped.
 */
package com.pelnotix.staff.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.pelnotix.staff.data.SearchHit

/** Content of one message hit row in the results list. */
internal class SearchHitRowContent(
    private val items: List<SearchHit>,
    private val myUserId: Long,
    private val openHit: (SearchHit) -> Unit,
    private val st: State<SearchState>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list, so it must be below items.size; this list must be
        // the same one whose size and keys were given to that list.
        val hit = items[index]
        SearchHitRow(
            hit = hit,
            query = st.value.searched,
            myId = myUserId,
            onClick = { openHit(hit) },
            modifier = with(scope) { Modifier.animateItem() },
        )
    }
}
