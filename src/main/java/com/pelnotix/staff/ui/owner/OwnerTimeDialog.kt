/*
 * Lets the user pick a time of day as "HH:mm" by tapping separate hour and minute cells. The
 * incoming string seeds two local state values, each tap steps one of them, and confirming formats
 * them back into a string for onConfirm. Button labels come from a composition local that falls
 * back to English defaults.
 */
package com.pelnotix.staff.ui.owner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale

@Composable
@OptIn(ExperimentalMaterial3Api::class)
private fun OwnerTimeDialog(
    value: String,
    prompt: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Parsing: "7:30" gives 7 and 30, "25:99" clamps to 23 and 59, and unparsable parts fall back
    // to 9 and 0. Both values are keyed on value, so a new value resets them.
    var hour by remember(value) { mutableStateOf(value.substringBefore(":").toIntOrNull()?.coerceIn(0, 23) ?: 9) }
    var minute by remember(value) { mutableStateOf(value.substringAfter(":").toIntOrNull()?.coerceIn(0, 59) ?: 0) }
    // Tapping outside the dialog and pressing Cancel both end in onDismiss. Confirm formats with
    // Locale.US so the digits stay ASCII whatever the device locale.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(prompt) },
        text = {
            // Tapping a cell advances the hour or minute, wrapping around.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // An hour of 23 steps to 0, and padStart shows 7 as "07".
                OwnerTimeCell(hour.toString().padStart(2, '0'), selected = true, onClick = { hour = (hour + 1) % 24 }, modifier = Modifier.widthIn(min = 76.dp))
                Text(":", style = MaterialTheme.typography.headlineSmall)
                OwnerTimeCell(minute.toString().padStart(2, '0'), selected = true, onClick = { minute = (minute + 1) % 60 }, modifier = Modifier.widthIn(min = 76.dp))
            }
        },
        confirmButton = {
            FilledTonalButton(onClick = {
                onConfirm(String.format(Locale.US, "%02d:%02d", hour, minute))
            }) {
                Text(LocalStrings.current.timeOk)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(LocalStrings.current.timeCancel)
            }
        },
    )
}

/** Button labels of the time dialog. */
internal class OwnerTimeStrings(val timeOk: String = "OK", val timeCancel: String = "Cancel")

/**
 * Reads of a static local aren't tracked, so providing a new value recomposes the whole subtree
 * below the provider. Without any provider, the default labels apply.
 */
internal val LocalStrings = staticCompositionLocalOf { OwnerTimeStrings() }
