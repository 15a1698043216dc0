/*
 * Fills the history error card with the error text in muted style, then a full-width retry button
 * that calls the same refresh as the main error state.
 */
package com.pelnotix.staff.ui.subscription

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqSecondaryButton
import com.pelnotix.staff.ui.theme.AqType

@Composable
internal fun SubscribeHistoryCardContent(histErr: String, vm: SubscribeViewModel) {
    Text(
        text = histErr,
        style = AqType.rowSubtitle,
        color = Aq.muted,
    )
    // The spacer keeps 8 dp between the message and the retry button.
    Spacer(Modifier.height(8.dp))
    AqSecondaryButton(
        text = "Try again",
        onClick = { vm.refresh() },
        icon = AqIcons3.refresh,
        fullWidth = true,
    )
}
