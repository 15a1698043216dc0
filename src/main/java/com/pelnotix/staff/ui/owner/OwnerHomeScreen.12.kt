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
import com.pelnotix.staff.data.OwnerStats
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqIconTile
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqType

// The adoption card that summarises how many staff have the app installed, with a
// progress bar and the latest release note.
@Composable
private fun OwnerAdoptionCard(stats: OwnerStats) {
    val app = stats.app
    val total = app.totalStaff
    // Zero staff would divide by zero, so progress falls back to 0. The ratio is clamped because
    // installed staff can exceed the total, e.g. 12 of 10 gives 1.0; 7 of 10 gives 0.7.
    val progress = if (total > 0) {
        (app.installedStaff.toFloat() / total.toFloat()).coerceIn(0f, 1f)
    } else {
        0f
    }
    AqCard(padding = 16.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AqIconTile(
                icon = AqIcons3.Phone,
                tone = AqTone.Info,
                size = 40.dp
            )
            Spacer(modifier = Modifier.width(12.dp))
            // Weight makes the text column take the leftover width, keeping the percentage at the
            // right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "App installed",
                    style = AqType.rowTitleStrong,
                    color = Aq.text
                )
                Text(
                    text = if (total == 0) {
                        "No staff accounts yet."
                    } else {
                        "${app.installedStaff} of $total staff signed in on a phone"
                    },
                    style = AqType.rowSubtitle,
                    color = Aq.muted
                )
            }
            // toInt truncates rather than rounds, so 2 of 3 (0.666…) shows "66%". The clamp above
            // keeps this at most 100.
            Text(
                text = "${(progress * 100f).toInt()}%",
                style = AqType.stat,
                color = Aq.accentText
            )
        }
        Spacer(modifier = Modifier.height(12.dp))
        OwnerProgressBar(progress = progress)
        val released = app.releasedVersion
        // The release line and its spacer appear only when a non-blank version is known.
        if (!released.isNullOrBlank()) {
            Spacer(modifier = Modifier.height(10.dp))
            Text(
                text = "Latest release $released: ${ownerPlural(app.onLatest, "staff member")} " +
                    "on it",
                style = AqType.caption,
                color = Aq.muted
            )
        }
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = "App updates are managed by the platform admin.",
            style = AqType.caption,
            color = Aq.textMuted
        )
    }
}
