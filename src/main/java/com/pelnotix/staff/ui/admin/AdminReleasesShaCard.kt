/*
 * Renders a card body showing the SHA-256 value of the release passed in, beside a success-toned
 * shield tile, with a full-width button that copies that value through adminCopy under the label
 * "SHA-256". Content is a ColumnScope extension, so it runs inside a caller's Column.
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.data.OwnerRelease
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqIconTile
import com.pelnotix.staff.ui.theme.AqSecondaryButton
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqType

/** Copy-SHA-256 card for the latest release. */
internal class AdminReleasesShaCard(private val context: Context, private val latest: OwnerRelease) {

    /**
     * Callers need both a ColumnScope and this instance in scope, for example with(card) {
     * Content() } inside a Column.
     */
    @Composable
    fun ColumnScope.Content() {
            Row(verticalAlignment = Alignment.Top) {
                AqIconTile(AqIcons3.shieldCheck, tone = AqTone.Success)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text("SHA-256", style = AqType.rowTitleStrong, color = Aq.text)
                    Spacer(Modifier.height(2.dp))
                    // Caps the hash at three lines with an ellipsis, so the copy button is the way
                    // to get the full value.
                    Text(
                        latest.release.sha256,
                        style = AqType.caption, color = Aq.muted,
                        maxLines = 3, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            // Remembered on context and latest, so the same click lambda survives recomposition
            // until either of them changes.
            val copySha = remember(context, latest) { { adminCopy(context, "SHA-256", latest.release.sha256) } }
            AqSecondaryButton(text = "Copy SHA-256", onClick = copySha, fullWidth = true, icon = AqIcons3.copy)
    }
}
