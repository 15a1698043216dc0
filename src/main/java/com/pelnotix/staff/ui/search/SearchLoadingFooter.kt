package com.pelnotix.staff.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.pelnotix.staff.ui.groupchat.GroupInfoLoadingRow

import kotlinx.coroutines.CoroutineScope

/**
 * Footer item that shows a loading row and asks the view model for more hits while it is composed.
 */
internal class SearchLoadingFooter(
    private val vm: SearchViewModel,
    private val stDelegate: State<SearchState>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(lazyItemScope: LazyItemScope, composer: Composer, i: Int) {
        if ((i and 0x11 != 16) || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1500541694,
                    i,
                    -1,
                    "com.pelnotix.staff.ui.search.SearchScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SearchScreen.kt:254)"
                )
            }

            // Keying the effect on the hit count restarts loadMore after every new page. With 20
            // hits growing to 40, the effect launches again while the footer stays shown.
            val hitsCount = stDelegate.value.hits.size

            // The effect block is remembered per view model; it reruns whenever the hit count changes.
            composer.startReplaceGroup(1906214518)
            val changedInstance = composer.changedInstance(vm)
            val model = vm
            var o = composer.rememberedValue()
            // A new view model gets a new block, which also changes the effect key and relaunches
            // it.
            if (changedInstance || o === Composer.Empty) {
                val block: suspend CoroutineScope.() -> Unit = { model.loadMore() }
                o = block
                composer.updateRememberedValue(o)
            }
            @Suppress("UNCHECKED_CAST")
            val function = o as suspend CoroutineScope.() -> Unit
            composer.endReplaceGroup()

            LaunchedEffect(
                hitsCount, 
                function, 
                composer, 
                0
            )

            // The loading row is drawn on every pass; this item never hides it itself.
            GroupInfoLoadingRow(null, composer, 0, 1)

            if (isTraceInProgress()) {
                traceEventEnd()
                return
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
