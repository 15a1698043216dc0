/*
 * Shows the load error message with a retry action inside a lazy list item.
 */
package com.pelnotix.staff.ui.starred

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.pelnotix.staff.ui.groupchat.GroupInfoErrorState

/** Load error state with retry. */
internal class StarredErrorItem(
    private val err: String,
    private val vm: StarredViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Retry calls load(false); remembering on vm keeps the same callback instance across
        // recompositions.
        val onRetry = remember(vm) { { vm.load(false) } }
        GroupInfoErrorState(
            message = err,
            onRetry = onRetry,
            title = "Could not load starred messages",
        )
    }
}
