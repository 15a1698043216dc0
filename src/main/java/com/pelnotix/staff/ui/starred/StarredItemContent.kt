/*
 * Renders the starred message at a list index as a card, wiring that item's open and unstar
 * callbacks and animating its placement.
 */
package com.pelnotix.staff.ui.starred

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.pelnotix.staff.data.StarItem

private class StarredItemContent(
    private val items: List<StarItem>,
    private val myUserId: Long,
    private val open: Function1<StarItem, Unit>,
    private val unstar: Function1<StarItem, Unit>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index is the list position and must be within items.
        val item = items[index]
        // Keyed on both callback and item, so a slot that now shows a different item gets new
        // lambdas rather than acting on the old one.
        val onOpen = remember(open, item) { { open(item) } }
        val onUnstar = remember(unstar, item) { { unstar(item) } }
        // animateItem needs the LazyItemScope receiver, hence with(scope).
        StarredCard(item, myUserId, onOpen, onUnstar, with(scope) { Modifier.animateItem() })
    }
}
