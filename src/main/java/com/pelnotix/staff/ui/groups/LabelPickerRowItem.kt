/*
 * Renders one selectable row of the label picker. For an index it reads the customer row, works
 * out its grouped shape and divider, checks whether the customer already belongs to the label with
 * id labelId and whether its id is in the picker's selected set, then passes these and a
 * remembered toggle action to LabelPickRow. The selected flag is read from state.value on every
 * composition rather than remembered.
 */
package com.pelnotix.staff.ui.groups

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Shape
import com.pelnotix.staff.data.CustomerRow

class LabelPickerRowItem(
    private val items: List<CustomerRow>,
    private val last: Int,
    private val vm: LabelPickerViewModel,
    private val labelId: Long,
    private val state: State<LabelPickerState>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        `$composer`: Composer,
        `$changed`: Int
    ) {
        var `$changed`: Int = `$changed`
        sourceInformation(`$composer`, "C188@8866L26:LazyDsl.kt#428nma")
        // Same bit scheme as the member list item: 0x4 or 0x2 for itemScope, 0x20 or 0x10 for
        // index.
        if ((`$changed` and 0x6) == 0) {
            `$changed` = `$changed` or
                    (if (`$composer`.changed(itemScope)) 0x4 else 0x2)
        }
        if ((`$changed` and 0x30) == 0) {
            `$changed` = `$changed` or
                    (if (`$composer`.changed(index)) 0x20 else 0x10)
        }
        // The body is skipped only when both itemScope and index are reported unchanged and the
        // composer allows skipping.
        if ((`$changed` and 0x93) == 0x92 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1091073711,
                    `$changed`,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)"
                )
            }
            val row: CustomerRow = items.get(index)
            `$composer`.startReplaceGroup(-1318083603)
            val shape: Shape = labelGroupedShape(index, last)
            val divider: Boolean = index < last
            // True as soon as one of the customer's groups has the id labelId; a customer with no
            // groups gives false.
            val inLabelPinned: Boolean = row.customer.groups.any {
                it.id == labelId
            }
            // Reading state.value here makes this item recompose when the picker state changes, so
            // the checkmark follows the selection.
            val selected: Boolean =
                state.value.selected.contains(row.customer.id)
            `$composer`.startReplaceGroup(-42507228)
            // The toggle action is rebuilt when either the view model or the row instance changes.
            val invalid: Boolean = `$composer`.changedInstance(vm) or
                    `$composer`.changedInstance(row)
            var cached: Any? = `$composer`.rememberedValue()
            if (invalid || cached === Composer.Empty) {
                val created: Any = LabelPickerToggleAction(vm, row)
                `$composer`.updateRememberedValue(created)
                cached = created
            }
            `$composer`.endReplaceGroup()
            LabelPickRow(
                row,
                shape,
                divider,
                inLabelPinned,
                selected,
                cached as Function0<Unit>,
                `$composer`,
                0
            )
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
