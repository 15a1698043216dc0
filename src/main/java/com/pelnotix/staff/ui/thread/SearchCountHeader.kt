/*
 * Renders a one-line count banner for a list of search results, with the wording chosen from the
 * match count. The class itself is the composable lambda, so it can be passed straight to a lazy
 * list item.
 */
package com.pelnotix.staff.ui.thread

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqType

/**
 * "Showing the 50 newest matches" / "1 message found" / "N messages found" banner that sits
 * above the in-chat search results of [ThreadSearchPanel].
 */
internal class SearchCountHeader(private val count: Int) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        Text(
            text = when {
                // The cap test runs before the singular test, so 50 or more always shows the
                // capped wording: 73 shows "Showing the 50 newest matches", 1 shows "1 message
                // found", and 0 falls to "0 messages found".
                count >= 50 -> "Showing the 50 newest matches"
                count == 1 -> "1 message found"
                else -> "$count messages found"
            },
            style = AqType.sectionHeader,
            color = Aq.muted,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
        )
    }
}
