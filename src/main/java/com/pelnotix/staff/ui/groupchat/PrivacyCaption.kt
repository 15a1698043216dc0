/*
 * Renders a muted caption in a lazy list item describing what the invite link reveals, with its
 * second sentence picked by group privacy.
 */
package com.pelnotix.staff.ui.groupchat

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.data.GroupInfo
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqType

private class PrivacyCaption(private val group: GroupInfo) {
    @Composable
    fun LazyItemScope.Render() {
        val text = buildString {
            // The trailing space keeps this fixed sentence apart from the one appended next.
            append("People who open the link see the group name, photo, description and member count, never member names. ")
            // If membersVisible is true, the caption says a joining customer's name is visible; if
            // false, it says joiners stay hidden.
            append(
                if (group.privacy.membersVisible) "The name of a customer who joins is visible to other members."
                else "Customers who join stay hidden from other members.",
            )
        }
        Text(
            text, color = Aq.textMuted, style = AqType.caption,
            modifier = Modifier.padding(start = 4.dp, top = 14.dp, end = 4.dp),
        )
    }
}
