/*
 * Chooses among three full-list placeholders from the shared state and the view model's query,
 * checked in order: a load error first, then a non-blank search, then the plain empty list. Only
 * the error case is interactive; its retry reloads through the view model.
 */
package com.pelnotix.staff.ui.customers

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.pelnotix.staff.ui.reviews.ReviewsErrorState
import com.pelnotix.staff.ui.theme.AqEmptyState
import com.pelnotix.staff.ui.theme.AqIllustration

/** Load error, no search matches, or no customers at all. */
internal class CustomersEmptyItem(
    private val vm: CustomersViewModel,
    private val state: State<CustomersState>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val error = state.value.error
        // The error wins even while a query is typed, so a failed search shows the retry screen,
        // not a no-match message.
        when {
            error != null -> {
                ReviewsErrorState(
                    title = "Could not load customers",
                    message = error,
                    onRetry = { vm.load() },
                )
            }
            // A whitespace-only query counts as blank and gets the no-customers screen; a real
            // query is trimmed before it is quoted in the title.
            vm.query.isNotBlank() -> {
                AqEmptyState(
                    illustration = AqIllustration.EmptySearch,
                    title = "Nothing matches \u201c${vm.query.trim()}\u201d",
                    body = "Try another word, a name, or a country.",
                )
            }
            else -> {
                AqEmptyState(
                    illustration = AqIllustration.EmptyGroups,
                    title = "No customers yet",
                    body = "Share your chat link. Everyone who opens it shows up here.",
                )
            }
        }
    }
}
