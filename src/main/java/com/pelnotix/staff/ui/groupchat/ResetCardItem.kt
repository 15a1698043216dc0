/*
 * Wraps the Reset link row in an edge-to-edge card within a lazy list item.
 */
package com.pelnotix.staff.ui.groupchat

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.ui.theme.AqCard

/** the card holding the Reset link row. */
private class ResetCardItem(private val askReset: MutableState<Boolean>) {
    @Composable
    fun LazyItemScope.Render() {
        // The card has no inner padding, only a 12dp top margin.
        AqCard(
            modifier = Modifier.padding(top = 12.dp),
            horizontalPadding = 0.dp,
            verticalPadding = 0.dp,
        ) {
            // run makes the object the receiver, so its member extension Render can be called.
            ResetLinkContent(askReset).run { Render() }
        }
    }
}
