/*
 * Places the pending-requests banner in the lazy list. It passes the waiting count, the current
 * applicants and the open callback.
 */
package com.pelnotix.staff.ui.owner

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.OwnerStaffRequestsItem(
    waiting: Int,
    st: State<OwnerStaffState>,
    onOpenRequests: () -> Unit,
) {
    // animateItem animates the banner when it appears, moves or leaves.
    OwnerStaffRequestsBanner(
        waiting, st.value.applicants, onOpenRequests,
        Modifier.animateItem(),
    )
}
