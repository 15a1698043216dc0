package com.pelnotix.staff.ui.thread

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqType

@Composable
private fun ComposerAttachTile(
    icon: ImageVector,
    label: String,
    tint: AqTone,
    onClick: () -> Unit,
) {
    // Tones other than Secondary and Info fall back to accent; keep this mapping in step with
    // glyph's.
    val bubble = when (tint) {
        AqTone.Secondary -> Aq.secondaryTint
        AqTone.Info -> Aq.infoTint
        else -> Aq.accentSoft
    }
    val glyph = when (tint) {
        AqTone.Secondary -> Aq.secondaryText
        AqTone.Info -> Aq.infoText
        else -> Aq.accentText
    }
    // Clip comes before clickable so the ripple stays inside the card shape; padding comes after
    // so the padded area also takes taps.
    Column(
        modifier = Modifier
            .clip(AqShapes.card)
            .clickable(onClickLabel = label, role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(AqShapes.fab)
                .background(bubble),
            contentAlignment = Alignment.Center,
        ) {
            // No content description, since the clickable merges the label text below into the
            // tile's semantics; describing the icon too would make it announced twice.
            Icon(icon, contentDescription = null, tint = glyph, modifier = Modifier.size(26.dp))
        }
        Spacer(Modifier.height(6.dp))
        Text(label, style = AqType.subhead, color = Aq.text)
    }
}
