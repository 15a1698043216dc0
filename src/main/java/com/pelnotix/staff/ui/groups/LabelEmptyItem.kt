/*
 * Shows the empty state for a label with no customers as a list item. Its action only sets the
 * shared picking flag to true, so whatever reacts to that flag happens outside this item.
 */
package com.pelnotix.staff.ui.groups

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pelnotix.staff.ui.theme.AqEmptyState
import com.pelnotix.staff.ui.theme.AqIllustration

/**
 * picking is passed in by the caller, and this item only writes it.
 */
internal class LabelEmptyItem(
    private val picking: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        AqEmptyState(
            illustration = AqIllustration.EmptyGroups,
            title = "No customers yet",
            body = "Add customers to this label to filter their chats and send them a broadcast.",
            actionLabel = "Add customers",
            onAction = { picking.value = true },
            actionPrimary = true,
        )
    }
}
