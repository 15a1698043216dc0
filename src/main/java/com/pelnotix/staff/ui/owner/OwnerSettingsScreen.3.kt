package com.pelnotix.staff.ui.owner

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.data.DayHours
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqSwitch
import com.pelnotix.staff.ui.theme.AqType

// Hours row for a single day: its label, its on/off switch, the open and close
// time buttons or a closed notice, the warning when the times are invalid, and
// the time pickers.

@Composable
private fun OwnerHoursDayRow(label: String, hours: DayHours, invalid: Boolean, active: Boolean, onChange: (DayHours) -> Unit) {
    // 0 = no dialog, 1 = open time, 2 = close time.
    val picker = remember { mutableStateOf(0) }
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The fixed 48dp label width keeps each switch at the same horizontal position
            // whatever the day label's length.
            Text(text = label, color = if (active) Aq.text else Aq.muted, style = AqType.rowTitleStrong, modifier = Modifier.width(48.dp))
            AqSwitch(checked = hours.on, onCheckedChange = { toggleDayOn(onChange, hours, it) })
            // The weighted spacer pushes the times or the closed notice to the row's end.
            Spacer(modifier = Modifier.weight(1f))
            if (hours.on) {
                OwnerTimeButton(text = hours.open, invalid = false, onClick = { setPicker(picker, 1) })
                Text(text = "  to  ", color = Aq.muted, style = AqType.callout)
                // Only the close button is marked invalid, since the warning is about the closing
                // time. The open button always passes false.
                OwnerTimeButton(text = hours.close, invalid = invalid, onClick = { setPicker(picker, 2) })
            } else {
                Text(text = "Closed", color = Aq.textMuted, style = AqType.callout)
            }
        }
        if (invalid) {
            Text(
                text = "Closing time must be after opening time.",
                style = AqType.rowSubtitle,
                color = Aq.dangerText,
                modifier = Modifier.padding(bottom = 6.dp)
            )
        }
        OwnerDivider()
    }
    // The dialogs sit outside the Column so they take no space in the row layout. Because picker
    // holds a single value, at most one dialog is open at a time, and dismissing either one sets
    // it back to 0.
    if (picker.value == 1) {
        OwnerTimeDialog("Opens at", hours.open, { pickOpenTime(onChange, hours, picker, it) }) { setPicker(picker, 0) }
    }
    if (picker.value == 2) {
        OwnerTimeDialog("Closes at", hours.close, { pickCloseTime(onChange, hours, picker, it) }) { setPicker(picker, 0) }
    }
}
