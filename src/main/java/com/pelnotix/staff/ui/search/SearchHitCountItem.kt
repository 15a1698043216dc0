/*
 * Shows a muted section header that states how many message hits are loaded. It re-reads the
 * shared search state on each composition to tell whether more pages remain.
 */
package com.pelnotix.staff.ui.search

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.data.SearchHit
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqType

/** Header line above the message hits, showing how many were found. */
internal class SearchHitCountItem(
    private val hits: List<SearchHit>,
    private val st: State<SearchState>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The count covers only the hits loaded so far. A non-null nextCursor tells searchHitCount
        // that another page can still be fetched.
        Text(
            text = searchHitCount(hits.size, st.value.nextCursor != null),
            style = AqType.sectionHeader,
            color = Aq.textMuted,
            modifier = Modifier.padding(start = 4.dp, top = 16.dp, bottom = 2.dp),
        )
    }
}
