package com.pelnotix.staff.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.pelnotix.staff.ui.common.AqIcons3

/** A small status tag in the tint and ink of its [tone]. */
@Composable
fun AqTag(text: String, modifier: Modifier = Modifier, tone: AqTone = AqTone.Accent) {
    val (bg, fg) = aqToneColors(tone)
    AqChip(text, bg, fg, modifier)
}

/** Unread count bubble (99+ past 99); [dense] is the smaller step. */
@Composable
fun AqUnreadBadge(count: Int, modifier: Modifier = Modifier, dense: Boolean = false) {
    val h = if (dense) 18.dp else 22.dp
    Box(
        modifier = modifier
            .heightIn(min = h)
            .widthIn(min = h)
            .clip(AqShapes.pill)
            .background(Aq.badge)
            .padding(horizontal = if (dense) 5.dp else 7.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(if (count > 99) "99+" else count.toString(), color = Aq.badgeText,
            style = if (dense) AqType.badgeSmall else AqType.badge, maxLines = 1)
    }
}

/**
 * Delivery tick for a message [state] ("sent", "delivered" or "read"): one check when sent, two
 * otherwise, in the own-bubble tick colours when [own].
 */
@Composable
fun AqMessageTick(state: String, modifier: Modifier = Modifier, own: Boolean = false) {
    val color = when (state) {
        "read" -> if (own) Aq.tickOwnRead else Aq.tickRead
        "delivered" -> if (own) Aq.tickOwnDelivered else Aq.tickDelivered
        else -> if (own) Aq.tickOwnSent else Aq.tickSent
    }
    Icon(if (state == "sent") AqIcons3.check else AqIcons3.checkCheck, state, tint = color, modifier = modifier.size(16.dp))
}

/** Sender line over a group bubble: the name in the member [color], an optional role tag. */
@Composable
fun AqSenderName(
    name: String,
    color: Color,
    modifier: Modifier = Modifier,
    anonymous: Boolean = false,
    roleLabel: String? = null,
) {
    Row(modifier.padding(bottom = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(name, color = color, style = if (anonymous) AqType.senderAnon else AqType.sender,
            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
        if (roleLabel != null) {
            Spacer(Modifier.width(6.dp))
            AqTag(roleLabel)
        }
    }
}

/** Centred system notice pill, e.g. a day stamp; [onWallpaper] gives it the bordered glass pill. */
@Composable
fun AqSystemPill(
    text: String,
    modifier: Modifier = Modifier,
    onWallpaper: Boolean = false,
    leadingIcon: ImageVector? = null,
) {
    Box(modifier.padding(vertical = 4.dp), contentAlignment = Alignment.Center) {
        Row(
            modifier = Modifier
                .clip(AqShapes.pill)
                .background(if (onWallpaper) Aq.pillBg else Aq.surfaceSunken)
                .then(if (onWallpaper) Modifier.border(1.dp, Aq.pillBorder, AqShapes.pill) else Modifier)
                .padding(horizontal = 12.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (leadingIcon != null) {
                Icon(leadingIcon, null, tint = Aq.pillText, modifier = Modifier.size(14.dp))
                Spacer(Modifier.width(6.dp))
            }
            Text(text, color = Aq.pillText, style = AqType.pill)
        }
    }
}

/**
 * A group's privacy in one line: a glyph for its kind (members [isGroup], admins-only
 * [isChannel], else private) and the [summary]. [compact] is the caption size.
 */
@Composable
fun AqPrivacyLine(
    summary: String,
    isGroup: Boolean,
    isChannel: Boolean,
    modifier: Modifier = Modifier,
    onHero: Boolean = false,
    compact: Boolean = false,
) {
    val ink = if (onHero) Aq.onHeroMuted else Aq.muted
    Row(modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        val icon = when { isChannel -> AqIcons3.megaphone; isGroup -> AqIcons3.users; else -> AqIcons3.lock }
        Icon(icon, null, tint = ink, modifier = Modifier.size(if (compact) 12.dp else 14.dp))
        Text(summary, color = ink, style = if (compact) AqType.caption else AqType.threadStatus,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
