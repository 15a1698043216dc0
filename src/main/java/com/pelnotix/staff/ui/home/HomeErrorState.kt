/*
 * Shows the home screen's load failure, using the view model's error text or a connection hint
 * when that is null, followed by a full-width retry button.
 */
package com.pelnotix.staff.ui.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.reviews.ReviewsInlineEmpty
import com.pelnotix.staff.ui.theme.AqSecondaryButton
import com.pelnotix.staff.ui.theme.AqTone

@Composable
internal fun ColumnScope.HomeErrorState(vm: HomeViewModel, st: State<HomeUiState>) {
    ReviewsInlineEmpty(
        AqIcons3.alert,
        "Could not load your numbers",
        st.value.error ?: "Check your connection and try again.",
        AqTone.Danger,
    )
    Spacer(Modifier.height(6.dp))
    // The button only calls refresh on the view model; any new state reaches this composable
    // through st.
    AqSecondaryButton("Try again", { vm.refresh() }, icon = AqIcons3.refresh, fullWidth = true)
}
