/*
 * Renders the price inputs of the owner subscription form: amount and currency side by side, then
 * the period below. Each field takes its text from the draft, cleans every keystroke before
 * passing a copied draft to vm.edit, and shows the error stored in the state's fieldErrors under
 * its own key.
 */
package com.pelnotix.staff.ui.owner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.ui.common.AqIcons3

internal class SubscriptionPricingFields(
    private val draft: OwnerSubscriptionDraft,
    private val vm: OwnerSubscriptionViewModel,
    private val stDelegate: State<OwnerSubscriptionState>,
) {
    @Composable
    fun ColumnScope.Content() {
        // The amount gets weight 1.6 against currency's 1, so it takes the larger share of the
        // row's width.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Amount text passes through ownerSubCleanAmount before it is stored, and its error is
            // read from the "amount" key.
            OwnerTextField(value = draft.amount,
                onValueChange = { vm.edit { x -> x.copy(amount = ownerSubCleanAmount(it)) } },
                label = "Amount", modifier = Modifier.weight(1.6f),
                keyboardType = KeyboardType.Decimal,
                error = stDelegate.value.fieldErrors["amount"], placeholder = "1500")
            OwnerTextField(value = draft.currency,
                onValueChange = { vm.edit { x -> x.copy(currency = it.filter { c -> c in 'a'..'z' || c in 'A'..'Z' }.uppercase().take(3)) } },
                label = "Currency", modifier = Modifier.weight(1f),
                capitalization = KeyboardCapitalization.Characters,
                error = stDelegate.value.fieldErrors["currency"], placeholder = "PKR")
        }
        Spacer(Modifier.height(12.dp))
        // Keeps digits only, at most three, so "1 2 0 0" becomes "120"; the 7 to 365 range in the
        // hint is not enforced here, only errors under "period_days" are shown.
        OwnerTextField(value = draft.periodDays,
            onValueChange = { vm.edit { x -> x.copy(periodDays = it.filter { c -> c.isDigit() }.take(3)) } },
            label = "Period (days)", keyboardType = KeyboardType.Number,
            error = stDelegate.value.fieldErrors["period_days"],
            hint = "One payment covers this many days. From 7 to 365.",
            leadingIcon = AqIcons3.Calendar)
    }
}
