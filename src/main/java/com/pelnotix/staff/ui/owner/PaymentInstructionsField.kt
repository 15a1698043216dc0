/*
 * Renders the multi-line payment instructions input, reading text from the draft and sending each
 * edit to the view model; its error comes from the state's fieldErrors under "instructions".
 */
package com.pelnotix.staff.ui.owner

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization

internal class PaymentInstructionsField(
    private val draft: OwnerSubscriptionDraft,
    private val vm: OwnerSubscriptionViewModel,
    private val stDelegate: State<OwnerSubscriptionState>,
) {
    @Composable
    fun ColumnScope.Content() {
        // The edit keeps only the first 500 characters, so a 600-character paste reaches the draft
        // cut to 500, whatever OwnerTextField does with maxLength.
        OwnerTextField(value = draft.instructions,
            onValueChange = { vm.edit { x -> x.copy(instructions = it.take(500)) } },
            label = "Payment instructions", minLines = 3, maxLines = 7,
            capitalization = KeyboardCapitalization.Sentences,
            imeAction = ImeAction.Default, maxLength = 500,
            error = stDelegate.value.fieldErrors["instructions"],
            hint = "Staff see this on their Subscribe screen and can copy it.",
            placeholder = "e.g. JazzCash 0300-1234567, Name: …")
    }
}
