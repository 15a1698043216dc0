/*
 * Renders a card of the chats waiting for a reply, with a header whose badge shows the size of the
 * waiting list. An empty list shows two skeleton rows while loading and an all-clear message
 * otherwise. Otherwise there is one row per chat, and tapping a row passes that chat's id to
 * onOpenChat.
 */
package com.pelnotix.staff.ui.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.reviews.ReviewsDivider
import com.pelnotix.staff.ui.reviews.ReviewsInlineEmpty
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.theme.AqSkeletonRow
import com.pelnotix.staff.ui.theme.AqUnreadBadge

@Composable
internal fun HomeWaitingSection(onOpenChat: (Long) -> Unit, st: State<HomeUiState>) {
    AqCard {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 10.dp, end = 10.dp, top = 8.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Waiting for a reply",
                color = Aq.textMuted,
                style = AqType.sectionHeader,
                modifier = Modifier.weight(1f),
            )
            AqUnreadBadge(st.value.waiting.size, dense = true)
        }

        when {
            // Skeletons show only while the list is still empty, so a refresh over existing
            // entries keeps the rows visible.
            st.value.waiting.isEmpty() && st.value.loading -> {
                AqSkeletonRow(height = 42.dp)
                AqSkeletonRow(height = 42.dp)
            }
            // This branch is reached only when not loading, so the all-clear message never shows
            // during a first load.
            st.value.waiting.isEmpty() -> Box(
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                ReviewsInlineEmpty(
                    AqIcons3.checkCircle,
                    "Nobody is waiting",
                    "Every customer has an answer.",
                )
            }
            else -> st.value.waiting.forEachIndexed { i, c ->
                HomeWaitingRow(c) { onOpenChat(c.id) }
                // Dividers go only between rows, so three chats give two dividers and none follows
                // the last.
                if (i < st.value.waiting.size - 1) {
                    ReviewsDivider(startIndent = 64.dp)
                }
            }
        }
    }
}
