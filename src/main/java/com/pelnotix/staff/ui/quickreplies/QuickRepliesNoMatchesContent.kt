/*
 * Fills a lazy list item with an empty-search state that quotes the query and offers no action
 * button.
 */
package com.pelnotix.staff.ui.quickreplies

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.pelnotix.staff.ui.theme.AqEmptyState
import com.pelnotix.staff.ui.theme.AqIllustration

internal class QuickRepliesNoMatchesContent(
    private val q: String,
) {
    @Composable
    fun LazyItemScope.invoke() {
        // q is inserted as given between curly quotes, so a q of hours gives the title Nothing
        // matches “hours”.
        AqEmptyState(
            illustration = AqIllustration.EmptySearch,
            title = "Nothing matches \u201c$q\u201d",
            body = "Try another word from the reply.",
        )
    }
}
