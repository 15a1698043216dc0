/*
 * Builds the small stateless Compose pieces of a thread's message composer: a round icon button, a
 * one-line quick-reply chip, a mention suggestion row and an attachment tile. Each piece takes its
 * label or member data and a click callback from the caller and holds no state of its own. Colors,
 * shapes and text styles come from the Aq theme objects, so all four follow the app's theme.
 */
package com.pelnotix.staff.ui.thread

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.data.MemberRef
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqAnonAvatar
import com.pelnotix.staff.ui.theme.AqAvatar
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqTag
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqType

/**
 * Round 44 dp tap target. The label is set both as the click label and as the content description,
 * so the inner icon passes null and a screen reader hears the label only once.
 */
@Composable
internal fun ComposerIcon(icon: ImageVector, label: String, onClick: () -> Unit) {
    // The clip comes before clickable, so the press ripple is confined to the circle.
    Box(
        modifier = Modifier
            .padding(bottom = 2.dp)
            .size(44.dp)
            .clip(CircleShape)
            .clickable(role = Role.Button, onClickLabel = label, onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) { Icon(icon, null, Modifier.size(22.dp), tint = Aq.muted) }
}

/** Single-line chip with a lightning icon that runs [onClick] when tapped. */
@Composable
fun ComposerQuickChip(text: String, onClick: () -> Unit) {
    // widthIn caps long text at 240 dp, where it ellipsizes. The clip comes before background and
    // clickable, so the fill and ripple follow the chip shape. Padding comes after clickable, so
    // the padded area is tappable too.
    Row(
        modifier = Modifier
            .heightIn(min = 36.dp)
            .widthIn(max = 240.dp)
            .clip(AqShapes.chip)
            .background(Aq.surface)
            .border(1.dp, Aq.accent.copy(alpha = 0.45f), AqShapes.chip)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative with no description, so the text alone carries the meaning.
        Icon(AqIcons3.zap, null, Modifier.size(14.dp), tint = Aq.accentText)
        Spacer(Modifier.width(6.dp))
        Text(text, style = AqType.subhead, color = Aq.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

// Row height of at least 48 dp keeps the touch target large.
@Composable
internal fun ComposerMentionRow(m: MemberRef, onPick: () -> Unit) {
    // The cleaned name is computed once and reused for the click label, the avatar and the visible
    // text.
    val name = threadCleanName(m.name)
    // clickable sits before heightIn and padding, so the whole row, padding included, responds to
    // taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClickLabel = "Mention $name", onClick = onPick)
            .heightIn(min = 48.dp)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // If memberId is null, the key's hash widened to Long is passed instead, so the avatar
        // still gets a value that is stable for that key.
        if (m.anonymous) AqAnonAvatar(size = 30.dp)
        else AqAvatar(m.avatarUrl, name, m.memberId ?: m.key.hashCode().toLong(), 30.dp)
        Spacer(Modifier.width(10.dp))
        // weight(1f) lets the name take the leftover width, keeping any tag at the row's end.
        Text(name, style = AqType.rowTitleStrong, color = Aq.text, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Admin is checked first, so a member flagged as both admin and staff shows only Admin. A
        // member with neither flag shows no tag.
        if (m.isAdmin) AqTag("Admin")
        else if (m.isStaff) AqTag("Staff", tone = AqTone.Info)
    }
}

@Composable
internal fun ComposerAttachTile(
    icon: ImageVector,
    label: String,
    tint: AqTone,
    onClick: () -> Unit,
) {
    // Tone picks a paired bubble and glyph color. Any tone other than Secondary or Info falls back
    // to the accent pair.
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
            // The icon has a null description because the label text below and the click label
            // already describe the tile.
            Icon(icon, contentDescription = null, tint = glyph, modifier = Modifier.size(26.dp))
        }
        Spacer(Modifier.height(6.dp))
        Text(label, style = AqType.subhead, color = Aq.text)
    }
}
