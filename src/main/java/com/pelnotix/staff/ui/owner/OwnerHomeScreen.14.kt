package com.pelnotix.staff.ui.owner

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.data.PlatformAnnouncement
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqGhostButton
import com.pelnotix.staff.ui.theme.AqIconButton
import com.pelnotix.staff.ui.theme.AqIconTile
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqType

/**
 * Dismissing is left to the caller through onDismiss. The banner keeps no state of its own.
 */
@Composable
private fun OwnerPlatformBanner(
    announcement: PlatformAnnouncement,
    onOpen: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    AqCard(Modifier.ownerEnter(0), padding = 16.dp, radius = 14.dp) {
        // Top alignment keeps the icon and close button level with the first line when the body
        // wraps.
        Row(verticalAlignment = Alignment.Top) {
            AqIconTile(AqIcons3.megaphone, tone = AqTone.Accent, size = 40.dp)
            Spacer(Modifier.width(12.dp))
            // Weight 1 gives the text the remaining width, so the close button stays at the end of
            // the row even when the body is long.
            Column(modifier = Modifier.weight(1f)) {
                Text("Announcement", style = AqType.overline, color = Aq.accentText)
                Spacer(Modifier.height(2.dp))
                Text(announcement.body, style = AqType.callout, color = Aq.text)
                // The trimmed value is what gets checked and what gets passed to onOpen, so
                // surrounding whitespace never reaches the caller. A null or blank link shows no
                // button.
                val url = announcement.linkUrl?.trim()
                // Only http(s) links get an open button
                if (!url.isNullOrEmpty() && (url.startsWith("https://") || url.startsWith("http://"))) {
                    Spacer(Modifier.height(4.dp))
                    // A label that is null or only whitespace falls back to "Learn more".
                    AqGhostButton(
                        announcement.linkLabel?.trim()?.takeIf { it.isNotEmpty() } ?: "Learn more",
                        onClick = { onOpen(url) },
                        icon = AqIcons3.arrowRight,
                    )
                }
            }
            AqIconButton(AqIcons3.close, "Close announcement", onClick = onDismiss, tint = Aq.textMuted)
        }
    }
}
