/*
 * Renders the label's header card as a list item, where broadcast reports the stored labelId and
 * add sets the shared picking flag.
 */
package com.pelnotix.staff.ui.groups

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pelnotix.staff.data.CustomerGroup

/**
 * Broadcast sends labelId rather than a value read from label, so the two must describe the same
 * label.
 */
internal class LabelHeaderItem(
    private val label: CustomerGroup,
    private val canBroadcast: Boolean,
    private val picking: MutableState<Boolean>,
    private val onBroadcast: (Long) -> Unit,
    private val labelId: Long,
) {
    @Composable
    fun LazyItemScope.Content() {
        LabelHeaderCard(
            label = label,
            canBroadcast = canBroadcast,
            onBroadcast = { onBroadcast(labelId) },
            onAdd = { picking.value = true },
        )
    }
}
