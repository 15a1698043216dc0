/*
 * Renders the join link entry as one tappable row inside a card and calls onOpenJoinLink when it
 * is tapped. It holds no state. The 4dp bottom padding separates it from the next list item.
 */
package com.pelnotix.staff.ui.owner

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqListRow

@Composable
internal fun LazyItemScope.OwnerStaffJoinLinkItem(
    onOpenJoinLink: () -> Unit,
) {
    AqCard(
        Modifier.padding(bottom = 4.dp),
        verticalPadding = 16.dp,
    ) {
        AqListRow(
            AqIcons3.link,
            "Join link",
            onClick = onOpenJoinLink,
            subtitle = "New staff create their own account. You approve them.",
        )
    }
}
