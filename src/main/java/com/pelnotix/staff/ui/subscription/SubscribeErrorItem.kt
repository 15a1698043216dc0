/*
 * Shows a full-screen offline empty state when the subscription fails to load, with a retry button
 * that asks the view model to refresh.
 */
package com.pelnotix.staff.ui.subscription

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.ui.theme.AqEmptyState
import com.pelnotix.staff.ui.theme.AqIllustration

@Composable
internal fun SubscribeErrorItem(vm: SubscribeViewModel, st: State<SubscribeState>) {
    // The body shows the state's error text when it has one, and a generic connection hint only
    // when error is null.
    AqEmptyState(
        illustration = AqIllustration.Offline,
        title = "Could not load your subscription",
        body = st.value.error ?: "Check your connection and try again.",
        modifier = Modifier.padding(top = 32.dp),
        actionLabel = "Try again",
        onAction = { vm.refresh() },
    )
}
