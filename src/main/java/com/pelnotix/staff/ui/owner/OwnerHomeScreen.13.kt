package com.pelnotix.staff.ui.owner

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.data.Announcement
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqIconTile
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.util.Fmt

// Announcement card: icon, title, author/time line, body and a "Read more" hint while collapsed.
@Composable
private fun OwnerAnnouncementCard(
    announcement: Announcement,
    expanded: Boolean,
    onClick: () -> Unit,
) {
    AqCard(onClick = onClick, padding = 16.dp) {
        Row(verticalAlignment = Alignment.Top) {
            AqIconTile(AqIcons3.megaphone, tone = AqTone.Accent, size = 36.dp)
            Spacer(Modifier.width(12.dp))
            // Weight gives the text column the width left after the tile and spacer, so long text
            // ellipsizes.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = announcement.title.ifBlank { "Announcement" },
                    style = AqType.rowTitleStrong,
                    color = Aq.text,
                    maxLines = if (expanded) 5 else 1,
                    overflow = TextOverflow.Ellipsis,
                )
                val ts = Fmt.parseIso(announcement.createdAt)
                val tsParts = buildList {
                    // Blank names are skipped so the caption never starts with a bare separator.
                    announcement.createdByName?.takeIf { it.isNotBlank() }?.let { add(it) }
                    // Only a positive timestamp is shown, so a zero or negative parse result
                    // leaves the time out.
                    if (ts > 0L) add(Fmt.listTime(ts))
                }
                // With neither name nor time, the caption row is left out entirely.
                if (tsParts.isNotEmpty()) {
                    Text(tsParts.joinToString(" \u00b7 "), style = AqType.caption, color = Aq.muted)
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    text = announcement.body,
                    style = AqType.callout,
                    color = Aq.text,
                    maxLines = if (expanded) Int.MAX_VALUE else 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The hint depends only on body length: it appears while collapsed and only when
                // the body exceeds 90 characters, regardless of how many lines actually render.
                if (!expanded && announcement.body.length > 90) {
                    Text(
                        text = "Read more",
                        style = AqType.subhead,
                        color = Aq.accentText,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                }
            }
        }
    }
}
