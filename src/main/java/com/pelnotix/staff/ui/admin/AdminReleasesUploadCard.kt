/*
 * Renders a card body telling the user that new app versions are uploaded on the website, beside
 * an accent-toned upload tile, with a full-width button that opens the admin releases page. The
 * address is Links.website followed by "/admin/releases", opened through adminOpenUrl with the
 * Context held by the class. Content extends ColumnScope, so it must be called within a Column.
 */
package com.pelnotix.staff.ui.admin

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.data.Links
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqIconTile
import com.pelnotix.staff.ui.theme.AqSecondaryButton
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqType

/** Upload-from-website guidance card. */
internal class AdminReleasesUploadCard(private val context: Context) {

    @Composable
    fun ColumnScope.Content() {
            Row(verticalAlignment = Alignment.Top) {
                AqIconTile(AqIcons3.upload, tone = AqTone.Accent)
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the text column the row width left after the tile and spacer,
                // so long text wraps instead of running past the edge.
                Column(Modifier.weight(1f)) {
                    Text("Upload new versions from the website", style = AqType.rowTitleStrong, color = Aq.text)
                    Spacer(Modifier.height(2.dp))
                    Text(
                        "Choose the APK, its version and notes on the Admin, App releases page. Staff and owners get the update here.",
                        style = AqType.rowSubtitle, color = Aq.muted,
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            // Keyed only on context, since the address depends on nothing else, so the lambda is
            // rebuilt only when the Context changes.
            val openReleases = remember(context) { { adminOpenUrl(context, "${Links.website}/admin/releases") } }
            AqSecondaryButton(
                text = "Open App releases on the website",
                onClick = openReleases,
                fullWidth = true,
                icon = AqIcons3.globe,
            )
    }
}
