package com.pelnotix.staff.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.reflect.KFunction

import com.pelnotix.staff.ui.groupchat.GroupInfoErrorState

/**
 * Error item for a failed search. The message is fixed at construction, so different error text
 * needs a new instance.
 */
internal class SearchRetryError(
    private val err: String,
    private val vm: SearchViewModel,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(lazyItemScope: LazyItemScope, composer: Composer, i: Int) {
        // Skipped only when the flag bits equal 16 and the composer is skipping.
        if ((i and 0x11 != 16) || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    667595498,
                    i,
                    -1,
                    "com.pelnotix.staff.ui.search.SearchScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SearchScreen.kt:196)"
                )
            }

            val s = err
            // The retry reference is remembered until the view model instance changes.
            val model = vm
            composer.startReplaceGroup(1906113550)
            val changedInstance = composer.changedInstance(model)
            var o = composer.rememberedValue()
            if (changedInstance || o === Composer.Empty) {
                o = model::retry
                composer.updateRememberedValue(o)
            }
            val function = o as KFunction<*>
            composer.endReplaceGroup()
            @Suppress("UNCHECKED_CAST")
            val onRetry = function as () -> Unit

            // The title stays fixed while the body text comes from err, and tapping retry calls
            // the view model's retry.
            GroupInfoErrorState(
                s,
                onRetry,
                null,
                "Search did not work",
                composer,
                3072,
                4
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
