/*
 * Draws the Reset link row in a column; a tap only sets the shared askReset flag, so no reset
 * happens here.
 */
package com.pelnotix.staff.ui.groupchat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqTone

/** body for the Reset link row; tapping it asks for confirmation. */
internal class ResetLinkContent(private val askReset: MutableState<Boolean>) {
    @Composable
    fun ColumnScope.Render() {
        // Danger tone and title colour, with no chevron, mark the row as a destructive action
        // rather than navigation.
        GroupInfoRow(
            icon = AqIcons3.refresh, title = "Reset link",
            onClick = { askReset.value = true },
            subtitle = "Makes a new link. The current one stops working at once.",
            tone = AqTone.Danger, titleColor = Aq.dangerText,
            showChevron = false,
        )
    }
}
