/*
 * Lazy list item that shows an error message with a retry action wired to the SearchViewModel's
 * retry method.
 */
package com.pelnotix.staff.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.pelnotix.staff.ui.groupchat.GroupInfoErrorState

internal class SearchRetryError(
    private val err: String,
    private val vm: SearchViewModel,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        val s = err
        // The retry reference is remembered until the view model instance changes.
        val model = vm
        val onRetry: () -> Unit = remember(model) { model::retry }

        // The error text is fixed when the object is built, so showing a different error needs a
        // new instance rather than a state read.
        GroupInfoErrorState(
            s,
            onRetry,
            title = "Search did not work",
        )
    }
}
