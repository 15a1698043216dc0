/*
 * Decides what an empty staff list shows, checking in order: a load error with a retry that calls
 * refresh, an empty roster offering to add staff, or a no-match notice. That notice's action
 * writes the caller's query and filter states directly, clearing the search and setting the filter
 * to "all".
 */
package com.pelnotix.staff.ui.owner

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.pelnotix.staff.ui.theme.AqEmptyState
import com.pelnotix.staff.ui.theme.AqIllustration

@Composable
internal fun LazyItemScope.OwnerStaffEmptyItem(
    vm: OwnerStaffViewModel,
    st: State<OwnerStaffState>,
    query: MutableState<String>,
    filter: MutableState<String>,
    onCreate: () -> Unit,
) {
    val error = st.value.error
    // Trimming makes a query of only spaces count as empty, so the notice uses the filter wording
    // instead.
    val s = query.value.trim()
    val fillHeight = Modifier.fillParentMaxHeight(0.8f)
    when {
        error != null -> OwnerErrorState(
            title = "Could not load staff",
            message = error,
            onRetry = vm::refresh,
            modifier = fillHeight,
        )
        // The else branch runs when rows exist but none are shown, which this item treats as a
        // search or filter excluding everyone.
        st.value.rows.isEmpty() -> AqEmptyState(
            AqIllustration.EmptyGroups, "No staff yet",
            "Add the first account. They sign in to the app with the email and password you choose.",
            modifier = fillHeight,
            actionLabel = "Add staff", onAction = onCreate,
        )
        else -> AqEmptyState(
            AqIllustration.EmptySearch,
            if (s.isNotEmpty()) "Nothing matches \u201c$s\u201d" else "Nobody here",
            if (s.isNotEmpty()) "Try another name, email or link name."
            else "No staff member fits this filter.",
            modifier = fillHeight,
            actionLabel = "Show everyone",
            onAction = { query.value = ""; filter.value = "all" },
            true,
        )
    }
}
