package com.pelnotix.staff.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.reflect.KFunction

/**
 * Lazy list item body for the recent searches card. It passes the view model's use, remove and
 * clear actions as callbacks.
 */
internal class SearchRecentItem(
    private val vm: SearchViewModel,
    private val stDelegate: State<SearchState>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(lazyItemScope: LazyItemScope, composer: Composer, i: Int) {
        // The body is skipped only when the flag bits equal 16 and the composer is skipping.
        // Otherwise it runs in full.
        if ((i and 0x11 != 16) || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -185168131,
                    i,
                    -1,
                    "com.pelnotix.staff.ui.search.SearchScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SearchScreen.kt:180)"
                )
            }

            // Reading the state value here makes this item recompose whenever the recent list
            // changes.
            val recent = stDelegate.value.recent

            // Each view model reference is remembered until the view model instance changes.
            val model = vm
            // Each reference sits in its own replace group, so the three remembered slots stay
            // separate and keep their order.
            composer.startReplaceGroup(1906083026)
            val changedInstance = composer.changedInstance(model)
            var o = composer.rememberedValue()
            // Composer.Empty means nothing is stored yet, so the first composition always saves a
            // reference.
            if (changedInstance || o === Composer.Empty) {
                o = model::useRecent
                composer.updateRememberedValue(o)
            }
            val function = o as KFunction<*>
            composer.endReplaceGroup()
            @Suppress("UNCHECKED_CAST")
            val onUse = function as (String) -> Unit

            val model1 = vm
            composer.startReplaceGroup(1906083861)
            val changedInstance1 = composer.changedInstance(model1)
            var o1 = composer.rememberedValue()
            if (changedInstance1 || o1 === Composer.Empty) {
                o1 = model1::removeRecent
                composer.updateRememberedValue(o1)
            }
            val function2 = o1 as KFunction<*>
            composer.endReplaceGroup()
            @Suppress("UNCHECKED_CAST")
            val onRemove = function2 as (String) -> Unit

            val model2 = vm
            composer.startReplaceGroup(1906084756)
            val changedInstance2 = composer.changedInstance(model2)
            var o2 = composer.rememberedValue()
            if (changedInstance2 || o2 === Composer.Empty) {
                o2 = model2::clearRecent
                composer.updateRememberedValue(o2)
            }
            val function4 = o2 as KFunction<*>
            composer.endReplaceGroup()
            @Suppress("UNCHECKED_CAST")
            val onClear = function4 as () -> Unit

            SearchRecentCard(
                recent,
                onUse,
                onRemove,
                onClear,
                composer, 
                0
            )

            // The trace is ended only when tracing is on, matching the start above.
            if (isTraceInProgress()) {
                traceEventEnd()
                return
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
