/*
 * Renders the grace-period and reminder inputs for an owner's subscription draft inside an
 * enclosing column, with a line of help text below. Each keystroke goes through model.edit, which
 * receives a copy of the draft with only the changed field replaced. The shown values come from
 * draft, while error messages come from the fieldErrors map in state, under the keys "grace_days"
 * and "reminder_days".
 */
package com.pelnotix.staff.ui.owner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqType

@Composable
internal fun ColumnScope.OwnerSubscriptionGraceFields(
    draft: OwnerSubscriptionDraft,
    model: OwnerSubscriptionViewModel,
    state: State<OwnerSubscriptionState>,
) {
    // Each field takes weight 1f, so the two split the row width equally.
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        OwnerTextField(
            value = draft.graceDays,
            onValueChange = { v -> model.edit { it.copy(graceDays = v.filter(Char::isDigit).take(2)) } },
            label = "Grace days",
            modifier = Modifier.weight(1f),
            error = state.value.fieldErrors["grace_days"],
            placeholder = "0 to 14",
            keyboardType = KeyboardType.Number,
        )

        // Same digit filter; Done marks this as the last input.
        OwnerTextField(
            value = draft.reminderDays,
            onValueChange = { v ->
                model.edit {
                    it.copy(
                        reminderDays = v.filter(Char::isDigit).take(2),
                    )
                }
            },
            label = "Reminder (days before)",
            modifier = Modifier.weight(1f),
            error = state.value.fieldErrors["reminder_days"],
            placeholder = "0 to 14",
            keyboardType = KeyboardType.Number,
            imeAction = ImeAction.Done,
        )
    }

    Spacer(Modifier.height(8.dp))

    Text(
        "Grace days: staff can still chat for a few days after the end date. " +
            "Reminder: they get a notification before it ends.",
        color = Aq.muted,
        style = AqType.rowSubtitle,
    )
}
