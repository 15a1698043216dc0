/*
 * Renders the body of the updates hero card inside a column. The top row holds an icon tile, a
 * title and a subtitle, chosen from the `newer` flag, the release and the UI state. A
 * required-update pill follows when needed, and then a progress bar with a caption while a
 * download runs or once one has finished. Every branch reads `st.value` during composition, so the
 * card recomposes when the state changes. Text naming the release appears only when `newer` is
 * true and `release` is non-null.
 */
package com.pelnotix.staff.ui.updates

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.data.Release
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqType

@Composable
internal fun ColumnScope.UpdatesHeroCardContent(
    newer: Boolean,
    release: Release?,
    st: State<UpdateUiState>,
) {
    // Icon + version line
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .size(52.dp)
                .clip(AqShapes.tile)
                .background(Aq.heroTile)
                .border(1.dp, Aq.heroTileBorder, AqShapes.tile),
            contentAlignment = Alignment.Center,
        ) {
            // Precedence runs top to bottom, so a known newer release shows the download icon even
            // while a check is still running.
            val icon = when {
                newer -> AqIcons3.download
                st.value.checking -> AqIcons3.refresh
                else -> AqIcons3.shieldCheck
            }
            Icon(icon, null, Modifier.size(26.dp), tint = Aq.onHero)
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f), Arrangement.Top, Alignment.Start) {
            // Order matters here. While checking, the first branch wins only if no release is
            // known yet. If checking, a release is known, `newer` is false and no check has
            // completed, the title falls through to the fixed app string.
            val title = when {
                st.value.checking && release == null -> "Checking for updates"
                newer && release != null -> "Version ${release.versionName} is ready"
                st.value.checkedOnce -> "You are up to date"
                else -> "Sample App 3.3.9"
            }
            Text(title, color = Aq.onHero, style = AqType.titleSmall,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(2.dp))
            // The subtitle shows release metadata only for a newer, non-null release. Otherwise it
            // shows the fixed installed-version line, even when the title says up to date.
            val sub = if (newer && release != null) updatesMeta(release)
                      else "Installed: 3.3.9 (build 9)"
            Text(sub, color = Aq.onHeroMuted, style = AqType.rowSubtitle,
                maxLines = 2, overflow = TextOverflow.Clip)
        }
    }

    // Both `newer` and the release's own `requireUpdate` flag must hold. A required flag on a
    // release that isn't newer shows no pill.
    if (newer && release != null && release.requireUpdate) {
        Spacer(Modifier.height(12.dp))
        Row(
            Modifier
                .clip(AqShapes.pill)
                .background(Aq.heroTile)
                .border(1.dp, Aq.heroTileBorder, AqShapes.pill)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(AqIcons3.alert, null, Modifier.size(15.dp), tint = Aq.onHeroWarning)
            Spacer(Modifier.width(6.dp))
            Text("Required update", color = Aq.onHero, style = AqType.subhead)
        }
    }

    // The bar stays visible after a download only if `progress` reached 1. A non-null `downloaded`
    // with progress below 1 hides the bar and caption.
    if (st.value.downloading || (st.value.downloaded != null && st.value.progress >= 1f)) {
        Spacer(Modifier.height(16.dp))
        // Both gradient stops are the same colour, so the fill renders as a solid colour.
        UpdatesProgressBar(st.value.progress, Aq.heroTile, Brush.linearGradient(listOf(Aq.onHero, Aq.onHero)))
        Spacer(Modifier.height(6.dp))
        // The percentage is truncated, not rounded, so a progress of 0.999 reads 99%.
        Text(
            if (st.value.downloading) "Downloading… ${(st.value.progress * 100).toInt()}%"
            else "Downloaded. Ready to install.",
            color = Aq.onHeroMuted, style = AqType.caption,
        )
    }
}
