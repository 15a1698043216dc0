/*
 * Fills one list item of the label picker with a status view chosen from three cases, checked in
 * order: an error message with a retry that reloads through the view model, an empty-search view
 * when the view model's query is not blank, and otherwise a no-customers view. Each case sits in
 * its own replace group with a distinct key, so switching from one case to another replaces the
 * content instead of reusing slots laid out by a different case. The view model's query is read
 * directly, while the error comes from the picker state.
 */
package com.pelnotix.staff.ui.groups

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.pelnotix.staff.ui.reviews.ReviewsErrorState
import com.pelnotix.staff.ui.theme.AqEmptyState
import com.pelnotix.staff.ui.theme.AqIllustration

internal class LabelPickerStatusItem(
    private val viewModel: LabelPickerViewModel,
    private val state: State<LabelPickerState>
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override operator fun invoke(
        `$this$item`: LazyItemScope,
        `$composer`: Composer,
        `$changed`: Int
    ) {
        // Skips only when the caller's bits mark the call as unchanged and the composer allows
        // skipping; the item scope is not compared.
        if ((`$changed` and 0x11) == 0x10 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1673875039,
                    `$changed`,
                    -1,
                    "com.pelnotix.staff.ui.groups.LabelPickerPanel.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (LabelDetailScreen.kt:432)"
                )
            }
            val err: String? = state.value.error
            // The error case comes first, so while an error is set, a search query does not change
            // what is shown.
            if (err != null) {
                `$composer`.startReplaceGroup(-1319298525)
                `$composer`.startReplaceGroup(-42551533)
                // The retry lambda is kept across recompositions and rebuilt only when the view
                // model instance changes.
                val invalid: Boolean = `$composer`.changedInstance(viewModel)
                var cached: Any? = `$composer`.rememberedValue()
                if (invalid || cached === Composer.Empty) {
                    val created: () -> Unit = {
                        viewModel.load()
                    }
                    `$composer`.updateRememberedValue(created)
                    cached = created
                }
                val onRetry: Function0<Unit> = cached as Function0<Unit>
                `$composer`.endReplaceGroup()
                ReviewsErrorState(
                    headline = "Could not load your customers",
                    detail = err,
                    onRetry = onRetry,
                    modifier = null,
                    `$composer`,
                    6,
                    8
                )
                `$composer`.endReplaceGroup()
            } else if (viewModel.query.isNotBlank()) {
                `$composer`.startReplaceGroup(-1318985053)
                // The title shows the trimmed query inside quotation marks, so a query of "  anna
                // " gives the title Nothing matches “anna”.
                AqEmptyState(
                    illustration = AqIllustration.EmptySearch,
                    title = "Nothing matches “" + viewModel.query.trim()
                        .toString() + "”",
                    body = "Try another word, a name, or a country.",
                    action = null,
                    secondaryAction = null,
                    modifier = null,
                    actionsStack = false,
                    `$composer`,
                    390,
                    0x78
                )
                `$composer`.endReplaceGroup()
            } else {
                `$composer`.startReplaceGroup(-1318637078)
                AqEmptyState(
                    illustration = AqIllustration.EmptyChats,
                    title = "No customers yet",
                    body = "Share your chat link. Everyone who opens it shows up here.",
                    action = null,
                    secondaryAction = null,
                    modifier = null,
                    actionsStack = false,
                    `$composer`,
                    438,
                    0x78
                )
                `$composer`.endReplaceGroup()
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
