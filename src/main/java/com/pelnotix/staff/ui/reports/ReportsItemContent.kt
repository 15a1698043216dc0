/*
 * Draws one report row for each lazy-list index from a fixed list, and clicking a row stores that
 * report's id in the shared mutable open-id state.
 */
package com.pelnotix.staff.ui.reports

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.pelnotix.staff.data.Report

internal class ReportsItemContent(
    private val items: List<Report>,
    private val openId: MutableState<Long?>,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items, or this throws.
        val report = items[index]
        // animateItem lets the row animate when it is added, removed or moved.
        Box(
            Modifier
                .animateItem(),
        ) {
            ReportsRow(report = report, onClick = { openId.value = report.id })
        }
    }
}
