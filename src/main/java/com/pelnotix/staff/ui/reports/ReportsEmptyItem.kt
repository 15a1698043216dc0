/*
 * Shows the empty state for the reports list, using the search illustration when a non-blank query
 * is set and the reports illustration otherwise.
 */
package com.pelnotix.staff.ui.reports

import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelnotix.staff.ui.theme.AqEmptyState
import com.pelnotix.staff.ui.theme.AqIllustration

@Composable
internal fun LazyItemScope.ReportsEmptyItem(status: String, query: String) {
    // Navigation bar padding keeps the message clear of the bottom system bar.
    AqEmptyState(
        illustration = if (query.isNotBlank()) AqIllustration.EmptySearch else AqIllustration.EmptyReports,
        title = reportsEmptyTitle(status, query),
        body = reportsEmptyText(status, query),
        modifier = Modifier.navigationBarsPadding(),
    )
}
