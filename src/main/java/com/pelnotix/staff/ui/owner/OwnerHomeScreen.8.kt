package com.pelnotix.staff.ui.owner

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.data.OwnerGroupRow
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqIconTile
import com.pelnotix.staff.ui.theme.AqTag
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqType

// Draws the group card: the group count, the reported and deleted counts, and a stack of previews.
@Composable
private fun OwnerGroupsCard(
    active: Int?,
    deleted: Int,
    reported: Int,
    preview: List<OwnerGroupRow>,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    AqCard(radius = 16.dp, onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AqIconTile(AqIcons3.chats, tone = AqTone.Accent, size = 44.dp)
            Spacer(modifier = Modifier.width(12.dp))
            // This column takes the leftover width, so the heading shortens with an ellipsis
            // before the trailing stack or chevron are pushed out.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = when {
                            // A null count shows a bare "Groups" heading with no number.
                            active == null -> "Groups"
                            active == 1 -> "1 active group"
                            else -> "$active active groups"
                        },
                        style = AqType.headline,
                        color = Aq.text,
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Being disabled only adds a tag. The card stays clickable either way.
                    if (!enabled) {
                        Spacer(modifier = Modifier.width(8.dp))
                        AqTag("Turned off", tone = AqTone.Warning)
                    }
                }
                Spacer(modifier = Modifier.height(2.dp))
                // Counts of zero or below are left out. For example, reported 2 and deleted 3 give
                // "2 reported · 3 deleted", and deleted alone gives "3 deleted".
                val sub = buildList {
                    if (reported > 0) add(if (reported == 1) "1 reported" else "$reported reported")
                    if (deleted > 0) add("$deleted deleted")
                }
                // The line falls back to the prompt only when both counts are left out. It turns
                // danger-coloured whenever anything is reported, even beside deleted counts.
                Text(
                    text = if (sub.isEmpty()) "See, moderate or delete any group chat" else sub.joinToString(" · "),
                    style = AqType.rowSubtitle,
                    color = if (reported > 0) Aq.dangerText else Aq.muted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (preview.isNotEmpty()) {
                Spacer(modifier = Modifier.width(8.dp))
                OwnerGroupStack(preview)
            }
            Spacer(modifier = Modifier.width(6.dp))
            // The chevron is decorative, so it has no content description.
            Icon(AqIcons3.chevron, contentDescription = null, modifier = Modifier.size(18.dp), tint = Aq.textMuted)
        }
    }
}
