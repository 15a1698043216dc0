/*
 * Fills the list when there are no announcements to show. It shows an error panel with retry when
 * the state holds an error, and otherwise an empty state that offers to create one.
 */
package com.pelnotix.staff.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.pelnotix.staff.ui.theme.AqEmptyState
import com.pelnotix.staff.ui.theme.AqIllustration

internal class AnnouncementsEmptyOrErrorItem(
    private val viewModel: AdminAnnouncementsViewModel,
    private val openNew: () -> Unit,
    private val state: State<AdminAnnouncementsState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val ui = state.value
        val err = ui.error
        // The error is checked first, so a failed load never looks like an empty list.
        if (err != null) {
            // Retry asks the view model to reload. The lambda is remembered by view model so it is
            // not rebuilt on each recomposition.
            val onRetry = remember(viewModel) { { viewModel.refresh() } }
            AdminErrorState(
                title = "Could not load the announcements",
                message = err,
                onRetry = onRetry,
                modifier = with(scope) { Modifier.fillParentMaxHeight(0.8f) },
            )
        } else {
            // Both branches take 80% of the list's maximum height via fillParentMaxHeight(0.8f).
            AqEmptyState(
                illustration = AqIllustration.EmptyReports,
                title = "No announcements yet",
                body = "Write a short note for every owner, like planned maintenance or a new feature. It shows as a banner on their home.",
                modifier = with(scope) { Modifier.fillParentMaxHeight(0.8f) },
                actionLabel = "New announcement",
                onAction = openNew,
            )
        }
    }
}
