/*
 * Shows a chat link as a row with an accent link tile, a "Chat link" caption over the URL, and a
 * trailing copy button. Tapping the button hands the context, the same "Chat link" label and the
 * URL to ownerCopy. OwnerIconAction wraps AqIconButton with the accent tint for such trailing row
 * actions. ChatLinkRow extends ColumnScope, so it must be placed inside a Column.
 */
package com.pelnotix.staff.ui.owner

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqIconButton
import com.pelnotix.staff.ui.theme.AqIconTile
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqType

@Composable
fun ColumnScope.ChatLinkRow(ctx: Context, linkUrl: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        AqIconTile(AqIcons3.link, tone = AqTone.Accent, size = 40.dp)
        Spacer(Modifier.width(12.dp))
        // The weight gives this column only the width left after the tile, spacer and button, so a
        // long URL stays in its own space and the copy button keeps its place.
        Column(Modifier.weight(1f)) {
            Text("Chat link", color = Aq.muted, style = AqType.caption)
            // Two lines with an ellipsis keep a very long URL from making the row taller than two
            // lines of text.
            Text(
                linkUrl, style = AqType.calloutStrong, color = Aq.accentText,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
        }
        OwnerIconAction(
            icon = AqIcons3.copy,
            label = "Copy link",
            onClick = { ownerCopy(ctx, "Chat link", linkUrl) },
        )
    }
}

/** A small accent icon button at the end of a row. */
@Composable
internal fun OwnerIconAction(icon: ImageVector, label: String, onClick: () -> Unit) {
    AqIconButton(icon, label, onClick = onClick, tint = Aq.accentText)
}
