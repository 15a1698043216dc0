/*
 * Shows the pay card, whose copy action hands the full instructions text to copyText.
 */
package com.pelnotix.staff.ui.subscription

import androidx.compose.runtime.Composable

@Composable
internal fun SubscribePayItem(instructions: String, copyText: (String) -> Unit) {
    SubscribePayCard(instructions = instructions, onCopy = { copyText(instructions) })
}
