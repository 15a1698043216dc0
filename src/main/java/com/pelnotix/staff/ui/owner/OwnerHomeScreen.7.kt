package com.pelnotix.staff.ui.owner

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqIconTile
import com.pelnotix.staff.ui.theme.AqHaptics
import com.pelnotix.staff.ui.theme.AqType

// A tappable attention row: an icon tile, a title with a detail line, and a trailing caption.
@Composable
private fun OwnerAttentionRow(attention: OwnerAttention) {
    // Read during composition because the click lambda below is not composable and cannot read
    // LocalView itself.
    val view = LocalView.current
    // Padding comes after clickable, so the touch target and ripple include the padded area; the
    // 64dp minimum height still lets the row grow when the detail wraps to two lines.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .clickable(onClickLabel = attention.title, role = Role.Button) {
                AqHaptics.tap(view)
                attention.onClick()
            }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AqIconTile(attention.icon, tone = attention.tone, size = 40.dp)
        Spacer(Modifier.width(12.dp))
        // Row measures unweighted children first, so the icon tile and trailing caption keep their
        // natural width and this column takes only what remains.
        Column(Modifier.weight(1f)) {
            Text(
                attention.title,
                color = Aq.text,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = AqType.rowTitleStrong
            )
            Spacer(Modifier.height(1.dp))
            Text(
                attention.detail,
                color = Aq.muted,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = AqType.rowSubtitle
            )
        }
        Spacer(Modifier.width(10.dp))
        Text(
            attention.trailing,
            color = Aq.textMuted,
            maxLines = 1,
            style = AqType.caption
        )
    }
}
