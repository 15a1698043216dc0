/*
 * Renders the reset section of the owner's join-link screen inside a Column. It shows an
 * explanatory line, an optional "Last changed" caption and a full-width reset button. The button
 * only sets the shared confirmReset flag to true, and the resetting flag from state locks it while
 * a reset runs.
 */
package com.pelnotix.staff.ui.owner

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelnotix.staff.data.JoinLinkInfo
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqSecondaryButton
import com.pelnotix.staff.ui.theme.AqType

/**
 * Reset form: confirm-first reset + last-changed caption.
 */
@Composable
internal fun ColumnScope.JoinLinkResetContent(
    info: JoinLinkInfo,
    confirmReset: MutableState<Boolean>,
    state: State<OwnerJoinLinkState>,
) {
    Text(
        "Shared the link with the wrong person? Make a new one. The old link stops working right away.",
        style = AqType.callout, color = Aq.muted,
    )
    val changed = ownerDate(info.resetAt)
    // The caption and its 4 dp spacer are skipped when ownerDate gives an empty string for
    // resetAt.
    if (changed.isNotEmpty()) {
        Spacer(Modifier.height(4.dp))
        Text("Last changed $changed", style = AqType.caption, color = Aq.textMuted)
    }
    Spacer(Modifier.height(12.dp))
    // One resetting flag drives both enabled and loading, so the button cannot be tapped again
    // while it shows progress.
    AqSecondaryButton(
        "Reset link", { confirmReset.value = true },
        icon = AqIcons3.refresh,
        enabled = !state.value.resetting, loading = state.value.resetting, fullWidth = true,
    )
}
