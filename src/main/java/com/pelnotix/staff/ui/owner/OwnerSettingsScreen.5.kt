package com.pelnotix.staff.ui.owner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqDialog
import com.pelnotix.staff.ui.theme.AqType
import java.util.Locale

// Hour and minute picker that starts from an "HH:mm" string and reports the chosen time.
@Composable
private fun OwnerTimeDialog(title: String, initialValue: String, onPick: (String) -> Unit, onDismiss: () -> Unit) {
    val hm = initialValue.split(":")
    // remember has no key, so a later change to initialValue does not reset the picked hour. A
    // missing or non-numeric hour falls back to 9, and out-of-range values are clamped, so "25:70"
    // opens as 23:59.
    var hour by remember { mutableStateOf((hm.getOrNull(0)?.toIntOrNull() ?: 9).coerceIn(0, 23)) }
    // A minute off the 5-minute grid, such as 59, is kept and returned on Set even though no
    // minute cell shows as selected.
    var minute by remember { mutableStateOf((hm.getOrNull(1)?.toIntOrNull() ?: 0).coerceIn(0, 59)) }
    // Locale.US keeps the digits ASCII, and zero padding turns hour 7, minute 5 into "07:05".
    val preview = String.format(Locale.US, "%02d:%02d", hour, minute)
    AqDialog(
        onDismiss = onDismiss,
        title = "$title  $preview",
        primaryText = "Set",
        onPrimary = { onPick(String.format(Locale.US, "%02d:%02d", hour, minute)) },
    ) {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The 24 hours in rows of six give four rows.
            Text("Hour", color = Aq.muted, style = AqType.fieldLabel)
            Spacer(Modifier.height(6.dp))
            (0..23).toList().chunked(6).forEach { row ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 0.dp, vertical = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // weight(1f) gives every cell in a row the same width.
                    row.forEach { h ->
                        OwnerTimeCell(
                            label = String.format(Locale.US, "%02d", h),
                            selected = hour == h,
                            onClick = { hour = h },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            // Minutes 0 to 55 in steps of 5 give twelve cells, in two rows of six.
            Text("Minute", color = Aq.muted, style = AqType.fieldLabel)
            Spacer(Modifier.height(6.dp))
            (0..55 step 5).toList().chunked(6).forEach { row ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 0.dp, vertical = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    row.forEach { m ->
                        OwnerTimeCell(
                            label = String.format(Locale.US, "%02d", m),
                            selected = minute == m,
                            onClick = { minute = m },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }
    }
}
