package com.pelnotix.staff.ui.owner

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqIconTile
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqType

// Card listing the owner's pending items, or a "nothing to review" message when the list is empty.
@Composable
private fun OwnerAttentionCard(lines: List<OwnerAttention>) {
    // Card padding is zero because the header and empty-state rows set their own 16dp horizontal
    // padding.
    AqCard(radius = 16.dp, contentPadding = 0.dp) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 14.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight makes the title take the spare width, pushing the count to the right edge.
            Text(
                "Needs attention", color = Aq.textMuted,
                style = AqType.sectionHeader, modifier = Modifier.weight(1f),
            )
            // The count shows only when there are items; an empty list gets the "All caught up"
            // row instead.
            if (lines.isNotEmpty()) {
                Text("${lines.size}", color = Aq.accentText, style = AqType.subhead)
            }
        }
        if (lines.isEmpty()) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            ) {
                AqIconTile(AqIcons3.checkCircle, tone = AqTone.Success, size = 40.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text("All caught up", color = Aq.text, style = AqType.rowTitleStrong)
                    Text(
                        "Nobody is waiting and there is nothing to review.",
                        color = Aq.muted, style = AqType.rowSubtitle,
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
        } else {
            lines.forEachIndexed { idx, attention ->
                if (idx > 0) OwnerDivider(inset = 68.dp)
                OwnerAttentionRow(attention)
            }
            // Both branches end with the same 4dp bottom gap.
            Spacer(Modifier.height(4.dp))
        }
    }
}
