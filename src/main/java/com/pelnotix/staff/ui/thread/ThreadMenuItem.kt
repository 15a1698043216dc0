package com.pelnotix.staff.ui.thread

import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqType

/** One entry of the long-press menu; [danger] marks a destructive action. */
class ThreadMenuItem(
    val icon: ImageVector,
    val label: String,
    val danger: Boolean = false,
    val onClick: () -> Unit
)

/** The header's overflow dropdown: one row per item; a tap closes the menu, then runs the item. */
@Composable
fun ThreadOverflowMenu(expanded: Boolean, onDismiss: () -> Unit, items: List<ThreadMenuItem>) {
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss, containerColor = Aq.surfaceRaised) {
        items.forEach { item ->
            val tint = if (item.danger) Aq.danger else Aq.text
            DropdownMenuItem(
                text = { Text(item.label, style = AqType.body, color = tint) },
                leadingIcon = { Icon(item.icon, null, tint = if (item.danger) Aq.danger else Aq.muted) },
                onClick = { onDismiss(); item.onClick() },
            )
        }
    }
}
