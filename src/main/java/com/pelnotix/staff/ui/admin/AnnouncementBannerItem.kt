/*
 * Renders the top item of the admin announcements list: a preview banner of the live announcement,
 * or a hint card when none is live.
 */
package com.pelnotix.staff.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.data.PlatformAnnouncement
import com.pelnotix.staff.ui.theme.AqCard

private class AnnouncementBannerItem(
    private val live: PlatformAnnouncement?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A null live announcement means owners currently see no banner, so the hint card explains
        // how to put one live instead.
        if (live != null) {
            AdminAnnouncementBanner(
                body = live.body,
                linkLabel = live.linkLabel,
                linkUrl = live.linkUrl,
            )
        } else {
            AqCard(verticalPadding = 16.dp) {
                Text(
                    text = "No announcement is live on the owner-side banner right now. Create one below and turn it live to show it.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
