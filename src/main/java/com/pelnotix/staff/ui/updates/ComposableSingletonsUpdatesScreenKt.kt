/*
 * Holds a composable lambda that lays out three numbered install-help steps inside a column,
 * rendering each one through UpdatesStepRow and placing 10 dp spacers only between rows.
 */
package com.pelnotix.staff.ui.updates

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val installHelpSteps: @Composable (ColumnScope.() -> Unit) = @Composable {
    val steps = listOf(
        "Allow \"Install unknown apps\" for Pelnotix Staff when Android asks (Settings, Apps, Special access).",
        "If Play Protect says the app is blocked or unsafe, tap More details, then Install anyway.",
        "If the install stops, delete the downloaded file from Downloads and try again, or open Install help."
    )
    steps.forEachIndexed { i, s ->
        UpdatesStepRow(i + 1, s)
        // The size minus one check skips the spacer after the last step, so three steps give two
        // gaps.
        if (i < steps.size - 1) Spacer(Modifier.height(10.dp))
    }
}
