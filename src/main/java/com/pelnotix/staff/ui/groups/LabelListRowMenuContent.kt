package com.pelnotix.staff.ui.groups

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Menu entries of a label row; each one closes the menu before running its action.
@Suppress("FunctionName")
internal fun LabelListRowMenuContent(
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    menuOpen: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit = {
    DropdownMenuItem(
        text = { Text("Edit") },
        leadingIcon = { Icon(Icons.Outlined.Edit, contentDescription = null) },
        onClick = {
            menuOpen.value = false
            onEdit()
        },
    )
    DropdownMenuItem(
        text = { Text("Delete") },
        leadingIcon = { Icon(Icons.Outlined.Delete, contentDescription = null) },
        onClick = {
            menuOpen.value = false
            onDelete()
        },
    )
}
