package com.pelnotix.staff.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

import com.pelnotix.staff.ui.common.AqIcons3

/** Up to two initials from a display name, "?" when it has none. */
private fun aqInitials(name: String): String =
    name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2)
        .joinToString("") { it.first().uppercase() }.ifEmpty { "?" }

/** Background and ink of a tinted surface in one [AqTone]. */
internal fun aqToneColors(tone: AqTone): Pair<Color, Color> = when (tone) {
    AqTone.Accent -> Aq.accentSoft to Aq.accentText
    AqTone.Success -> Aq.successTint to Aq.successText
    AqTone.Warning -> Aq.warningTint to Aq.warningText
    AqTone.Danger -> Aq.dangerTint to Aq.dangerText
    AqTone.Info -> Aq.infoTint to Aq.infoText
    AqTone.Neutral -> Aq.surfaceSunken to Aq.muted
    AqTone.Secondary -> Aq.secondaryTint to Aq.secondaryText
}

/** The photo at [url] over a seeded initials disc (the disc shows while it loads or fails). */
@Composable
private fun AqAvatarFace(url: String?, name: String, seed: Long, size: Dp, shape: Shape, onHero: Boolean) {
    val (bg, fg) = if (onHero) Aq.onHero.copy(alpha = 0.2f) to Aq.onHero else Aq.avatarColors(seed)
    Box(Modifier.size(size).clip(shape).background(bg), contentAlignment = Alignment.Center) {
        Text(aqInitials(name), color = fg, style = AqType.headline.copy(fontSize = (size.value * 0.38f).sp), maxLines = 1)
        if (!url.isNullOrBlank()) {
            AsyncImage(model = url, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        }
    }
}

/**
 * A person's avatar: photo or seeded initials, a person glyph for a guest without a photo, and an
 * online dot. [onHero] rings it for the hero, [ring] adds the accent ring, [squircle] rounds a
 * square instead of a circle.
 */
@Composable
fun AqAvatar(
    url: String?,
    name: String,
    seed: Long,
    size: Dp,
    onHero: Boolean = false,
    online: Boolean = false,
    modifier: Modifier = Modifier,
    isGuest: Boolean = false,
    ring: Boolean = false,
    squircle: Boolean = false,
) {
    val shape = if (squircle) AqShapes.groupAvatar else CircleShape
    Box(modifier.size(size)) {
        val face = Modifier
            .aqAvatarRing(ring)
            .then(if (onHero) Modifier.border(2.dp, Aq.onHero.copy(alpha = 0.35f), shape) else Modifier)
        Box(face) {
            if (isGuest && url.isNullOrBlank()) {
                Box(Modifier.size(size).clip(shape).background(Aq.guestBg), contentAlignment = Alignment.Center) {
                    Icon(AqIcons3.user, null, tint = Aq.guestFg, modifier = Modifier.size(size * 0.5f))
                }
            } else {
                AqAvatarFace(url, name, seed, size, shape, onHero)
            }
        }
        if (online) {
            Box(
                Modifier.align(Alignment.BottomEnd).size(size * 0.28f)
                    .border(2.dp, Aq.onlineRing, CircleShape).padding(2.dp).background(Aq.online, CircleShape),
            )
        }
    }
}

/**
 * A group's avatar on the rounded-square shape: the photo, else a channel or private glyph for
 * those [privacy] presets, else the name's initials.
 */
@Composable
fun AqGroupAvatar(
    url: String?,
    name: String,
    size: Dp,
    privacy: String? = null,
    modifier: Modifier = Modifier,
) {
    val glyph = when (privacy) { "channel" -> AqIcons3.megaphone; "private" -> AqIcons3.lock; else -> null }
    if (glyph != null && url.isNullOrBlank()) {
        val (bg, fg) = Aq.avatarColors(name.hashCode().toLong())
        Box(modifier.size(size).clip(AqShapes.groupAvatar).background(bg), contentAlignment = Alignment.Center) {
            Icon(glyph, null, tint = fg, modifier = Modifier.size(size * 0.46f))
        }
    } else {
        Box(modifier) { AqAvatarFace(url, name, name.hashCode().toLong(), size, AqShapes.groupAvatar, false) }
    }
}

/** Avatar of a hidden member: a person glyph in [tint] on the anonymous disc. */
@Composable
fun AqAnonAvatar(size: Dp, modifier: Modifier = Modifier, tint: Color = Aq.anonAvatarFg) {
    Box(modifier.size(size).clip(CircleShape).background(Aq.anonAvatarBg), contentAlignment = Alignment.Center) {
        Icon(AqIcons3.user, null, tint = tint, modifier = Modifier.size(size * 0.52f))
    }
}

/** A picked person as a removable pill: small avatar, name and a remove cross. */
@Composable
fun AqPersonChip(
    name: String,
    onRemove: () -> Unit,
    avatarUrl: String? = null,
    seed: Long = 0L,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .height(34.dp)
            .clip(AqShapes.pill)
            .background(Aq.accentSofter)
            .clickable(role = Role.Button, onClickLabel = "Remove $name", onClick = onRemove)
            .padding(start = 4.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AqAvatar(avatarUrl, name, seed, 26.dp)
        Spacer(Modifier.width(6.dp))
        Text(name, color = Aq.accentText, style = AqType.pillStrong, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(end = 4.dp))
        Icon(AqIcons3.close, null, tint = Aq.accentText, modifier = Modifier.size(14.dp))
    }
}

/** A glyph on a rounded tile tinted by [tone]. */
@Composable
fun AqIconTile(
    icon: ImageVector,
    modifier: Modifier = Modifier,
    tone: AqTone = AqTone.Accent,
    size: Dp = 36.dp,
) {
    val (bg, fg) = aqToneColors(tone)
    Box(modifier.size(size).clip(AqShapes.iconTile).background(bg), contentAlignment = Alignment.Center) {
        Icon(icon, null, tint = fg, modifier = Modifier.size(size * 0.52f))
    }
}
