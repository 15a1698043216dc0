/*
 * Builds each lazy-list label row by index, wraps it in an animated box, and wires its three
 * callbacks to opening the label, the editing state and the deleting state.
 */
package com.pelnotix.staff.ui.groups

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.pelnotix.staff.data.CustomerGroup

@Suppress("FunctionName")
fun LabelsScreenItemContent(
    filtered: List<CustomerGroup>,
    openLabel: (Long) -> Unit,
    vm: LabelsListViewModel,
    editing: MutableState<CustomerGroup?>,
    deleting: MutableState<CustomerGroup?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val label = filtered.get(index)
    Box(Modifier.animateItem()) {
        LabelListRow(label, {
            openLabel.invoke(label.id)
        }, {
            // Any earlier dialog error is cleared before this label is marked as being edited.
            vm.clearDialogError()
            editing.value = label
        }, {
            deleting.value = label
        })
    }
}
