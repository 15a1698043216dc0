/*
 * Builds a lazy-list item that shows the empty-groups illustration and a no-labels message, with a
 * "New label" action that calls openCreate.
 */
package com.pelnotix.staff.ui.groups

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pelnotix.staff.ui.theme.AqEmptyState
import com.pelnotix.staff.ui.theme.AqIllustration

@Suppress("FunctionName")
internal fun LabelsScreenEmptyItem(
    openCreate: () -> Unit,
): @Composable LazyItemScope.() -> Unit = {
    AqEmptyState(
        AqIllustration.EmptyGroups,
        "No labels yet",
        "Make a label like VIP or New customers, then add customers to it.",
        actionLabel = "New label",
        onAction = openCreate,
    )
}
