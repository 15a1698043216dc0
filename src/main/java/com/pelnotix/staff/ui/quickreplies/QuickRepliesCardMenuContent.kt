/*
 * Supplies the three entries of a quick-reply card's dropdown menu (edit, copy, delete) as a
 * composable extension on ColumnScope, so a caller places them inside a menu's column. Every entry
 * follows the same path: its click first writes false into the shared menuOpen state and then
 * calls the callback it was handed. The caller owns both the callbacks and the MutableState; this
 * class only writes the state and never reads it.
 */
package com.pelnotix.staff.ui.quickreplies

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle

internal class QuickRepliesCardMenuContent(
    private val onEdit: () -> Unit,
    private val onCopy: () -> Unit,
    private val onDelete: () -> Unit,
    private val menuOpen: MutableState<Boolean>,
) {
    // Each item closes the menu before running its action.
    @Composable
    fun ColumnScope.invoke() {
        // The leading icon is sized to ButtonDefaults.IconSize. A null contentDescription leaves
        // the label text as the only description.
        DropdownMenuItem(
            text = { Text(text = "Edit reply", style = TextStyle.Default) },
            onClick = {
                menuOpen.value = false
                onEdit()
            },
            leadingIcon = {
                Icon(
                    modifier = Modifier.size(ButtonDefaults.IconSize),
                    tint = androidx.compose.ui.graphics.Color.Unspecified,
                    imageVector = Icons.Rounded.Edit,
                    contentDescription = null,
                )
            },
        )

        DropdownMenuItem(
            text = { Text(text = "Copy text", style = TextStyle.Default) },
            onClick = {
                menuOpen.value = false
                onCopy()
            },
            leadingIcon = {
                Icon(
                    modifier = Modifier.size(ButtonDefaults.IconSize),
                    tint = androidx.compose.ui.graphics.Color.Unspecified,
                    imageVector = Icons.Rounded.ContentCopy,
                    contentDescription = null,
                )
            },
        )

        // This item asks for no confirmation itself; onDelete runs right after the menu is closed.
        DropdownMenuItem(
            text = { Text(text = "Delete", style = TextStyle.Default) },
            onClick = {
                menuOpen.value = false
                onDelete()
            },
            leadingIcon = {
                Icon(
                    modifier = Modifier.size(ButtonDefaults.IconSize),
                    tint = androidx.compose.ui.graphics.Color.Unspecified,
                    imageVector = Icons.Rounded.Delete,
                    contentDescription = null,
                )
            },
        )
    }
}
