/*
 * Draws an overflow menu action's label in row-title style, coloured as danger text or normal text
 * depending on one flag.
 */
package com.pelnotix.staff.ui.groupchat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqType

internal class GroupInfoOverflowLabel(
    private val action: GroupInfoAction,
    private val danger: Boolean,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // Uses the same danger test as GroupInfoOverflowIcon, so an icon and label given one flag
        // match.
        Text(action.label,
            color = if (danger) Aq.dangerText else Aq.text, style = AqType.rowTitle)
    }
}
