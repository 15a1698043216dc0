/*
 * Binds a labelled search field to the caller's query state and writes each edit back to it.
 */
package com.pelnotix.staff.ui.owner

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.pelnotix.staff.ui.theme.AqSearchField

@Composable
internal fun OwnerStaffSearchContent(
    query: MutableState<String>,
) {
    // take(60) also shortens pasted text, so a 70-character paste keeps only its first 60
    // characters.
    AqSearchField(
        query.value,
        // Search input is capped at 60 characters.
        { query.value = it.take(60) },
        Modifier,
        "Search name, email or link",
    )
}
