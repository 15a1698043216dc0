/*
 * Draws the paging footer at the end of the label picker list. It passes the footer the
 * loading-more flag and the current item count from the picker state, together with a remembered
 * callback that asks the view model to load more. Reading state.value during composition ties this
 * item to later changes of the picker state.
 */
package com.pelnotix.staff.ui.groups

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.pelnotix.staff.ui.reviews.ReviewsPagingFooter

internal class LabelPickerFooterItem(
    private val viewModel: LabelPickerViewModel,
    private val state: State<LabelPickerState>
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override operator fun invoke(
        `$this$item`: LazyItemScope,
        `$composer`: Composer,
        `$changed`: Int
    ) {
        // Skips only when the caller's bits mark the call as unchanged and the composer allows
        // skipping; the item scope itself is never compared.
        if ((`$changed` and 0x11) == 0x10 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -792520890,
                    `$changed`,
                    -1,
                    "com.pelnotix.staff.ui.groups.LabelPickerPanel.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (LabelDetailScreen.kt:467)"
                )
            }
            // Two reads of state.value, so each value comes from the state as it is at composition
            // time.
            val loadingMore: Boolean = state.value.loadingMore
            val size: Int = state.value.items.size
            `$composer`.startReplaceGroup(-42495273)
            // The loadMore lambda is created once and kept for as long as the same view model
            // instance is passed in.
            val invalid: Boolean = `$composer`.changedInstance(viewModel)
            var cached: Any? = `$composer`.rememberedValue()
            if (invalid || cached === Composer.Empty) {
                val created: Any = { viewModel.loadMore() }
                `$composer`.updateRememberedValue(created)
                cached = created
            }
            `$composer`.endReplaceGroup()
            ReviewsPagingFooter(
                loadingMore,
                size,
                cached as Function0<Unit>,
                `$composer`,
                0
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
