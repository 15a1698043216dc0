package com.pelnotix.staff.ui.search

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelnotix.staff.ui.theme.AqEmptyState
import com.pelnotix.staff.ui.theme.AqIllustration

/**
 * Prompt shown in the list that reads the shared state only to set its top spacing.
 */
internal class SearchEmptyPrompt(
    private val stDelegate: State<SearchState>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(lazyItemScope: LazyItemScope, composer: Composer, i: Int) {
        if ((i and 0x11 != 16) || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    322292962,
                    i,
                    -1,
                    "com.pelnotix.staff.ui.search.SearchScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SearchScreen.kt:184)"
                )
            }

            // With no recent searches the prompt sits 32 dp down. Below a recent card 12 dp is
            // enough, so an empty recent list gives 32.dp.
            AqEmptyState(
                AqIllustration.EmptySearch,
                "Search everything",
                "Find messages, files, chats and groups. Results open right at the message.",
                Modifier.padding(
                    top = if (stDelegate.value.recent.isEmpty()) 32.dp else 12.dp
                ),
                null,
                null,
                false,
                composer,
                438,
                112
            )

            if (isTraceInProgress()) {
                traceEventEnd()
                return
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
