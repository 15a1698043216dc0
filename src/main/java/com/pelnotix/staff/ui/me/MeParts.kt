/*
 * Composable building blocks for a personal profile screen: a titled card that groups rows, an
 * inset divider, a configurable row, an avatar with an upload state and a pick button, a shimmer
 * placeholder for the avatar area, a strip of quick-action tiles, and a rating summary card.
 * MeGroup supplies the card around whatever rows and dividers the caller passes in. Each clickable
 * element follows the same pattern: it reads LocalView once, then calls AqHaptics.tap(view) just
 * before running the caller's callback. Colours, type styles, shapes and elevations all come from
 * the Aq theme objects.
 */
package com.pelnotix.staff.ui.me

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.common.ratingText
import com.pelnotix.staff.ui.common.RatingStars
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqAvatar
import com.pelnotix.staff.ui.theme.AqElevation
import com.pelnotix.staff.ui.theme.AqHaptics
import com.pelnotix.staff.ui.theme.AqIconTile
import com.pelnotix.staff.ui.theme.AqSectionHeader
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqShimmerBlock
import com.pelnotix.staff.ui.theme.AqTag
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.theme.AqUnreadBadge
import com.pelnotix.staff.ui.theme.aqCard
import com.pelnotix.staff.ui.theme.aqShadow

/** A labelled group of rows. */
@Composable
internal fun MeGroup(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The header gets heading semantics so screen readers can move from group to group; its 22dp
    // horizontal padding sets the title further in than the card's 14dp outer margin.
    AqSectionHeader(
        title,
        Modifier
            .padding(top = 10.dp)
            .semantics { heading() },
        horizontalPadding = 22.dp,
    )
    // Modifier order matters here: the 14dp horizontal padding comes before aqCard, so it acts as
    // a margin outside the card, while the 4dp vertical padding comes after it and sits inside the
    // card around the rows.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 2.dp)
            .aqCard(AqShapes.card)
            .padding(vertical = 4.dp),
    ) { content() }
}

@Composable
internal fun MeDivider() {
    // Draws a 1dp line that starts 64dp in from the left edge and runs to the right edge, so it
    // does not cross the leading part of the row.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(start = 64.dp)
            .height(1.dp)
            .background(Aq.divider),
    )
}

/**
 * Lays out an icon tile, a title and subtitle column, and then optional trailing items in a fixed
 * order: tag, badge, value text, the custom trailing slot and the chevron. Each item appears only
 * when its input is present. A null onClick makes the row non-interactive and also removes the
 * chevron.
 */
@Composable
internal fun MeRow(
    icon: ImageVector,
    title: String,
    onClick: (() -> Unit)?,
    subtitle: String? = null,
    tone: AqTone = AqTone.Accent,
    value: String? = null,
    badge: Int = 0,
    dot: Boolean = false,
    tag: String? = null,
    tagTone: AqTone = AqTone.Neutral,
    subtitleLines: Int = 2,
    enabled: Boolean = true,
    trailing: (@Composable () -> Unit)? = null,
) {
    val view = LocalView.current
    // With no onClick the row still gets a merged semantics node, so accessibility services read
    // the title, subtitle and trailing texts as one item. With enabled = false the click is
    // blocked but the row is still drawn, with a muted title.
    val clickModifier = onClick?.let { action ->
        Modifier.clickable(
            enabled = enabled,
            role = Role.Button,
            onClickLabel = title,
        ) {
            // The haptic tap fires before the action, so there is feedback even if the action
            // navigates away at once.
            AqHaptics.tap(view)
            action()
        }
    } ?: Modifier.semantics(mergeDescendants = true) {}
    // clickModifier comes after heightIn and before the inner padding, so the touch and ripple
    // area covers the full padded row of at least 60dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 60.dp)
            .then(clickModifier)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot is aligned to the tile's top-end corner and then shifted 3dp right and 3dp up,
        // so it sticks out past the corner. Its 2dp border in the surface colour separates it from
        // the tile.
        Box(contentAlignment = Alignment.TopStart) {
            AqIconTile(icon, tone = tone)
            if (dot) {
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .offset(3.dp, (-3).dp)
                        .size(11.dp)
                        .background(Aq.warning, CircleShape)
                        .border(2.dp, Aq.surface2, CircleShape),
                )
            }
        }
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text column all the width the trailing items leave over, so the
        // title is cut with an ellipsis instead of pushing those items off the row.
        Column(Modifier.weight(1f)) {
            Text(title, style = AqType.rowTitle, color = if (enabled) Aq.text else Aq.textMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A blank subtitle counts as absent, so neither the subtitle nor its 1dp spacer is
            // drawn.
            if (!subtitle.isNullOrBlank()) {
                Spacer(Modifier.height(1.dp))
                Text(
                    subtitle,
                    style = AqType.rowSubtitle,
                    color = Aq.muted,
                    maxLines = subtitleLines,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        if (!tag.isNullOrBlank()) {
            Spacer(Modifier.width(8.dp))
            AqTag(tag, tone = tagTone)
        }
        // A count of zero or less shows no badge.
        if (badge > 0) {
            Spacer(Modifier.width(8.dp))
            AqUnreadBadge(badge)
        }
        if (!value.isNullOrBlank()) {
            Spacer(Modifier.width(8.dp))
            Text(value, style = AqType.callout, color = Aq.muted, maxLines = 1)
        }
        if (trailing != null) {
            Spacer(Modifier.width(8.dp))
            trailing()
        }
        // The chevron depends only on onClick being non-null, so a disabled row with a handler
        // still shows it.
        if (onClick != null) {
            Spacer(Modifier.width(4.dp))
            Icon(AqIcons3.chevron, null, Modifier.size(18.dp), tint = Aq.textMuted)
        }
    }
}

/**
 * The 112dp outer box is larger than the 96dp avatar, which leaves room for the pick button
 * aligned to its bottom-end corner to overlap the avatar's edge.
 */
@Composable
internal fun MeAvatar(
    name: String,
    seed: Long,
    photoUrl: String?,
    uploading: Boolean,
    onPick: () -> Unit,
) {
    val view = LocalView.current
    Box(Modifier.size(112.dp), contentAlignment = Alignment.Center) {
        AqAvatar(name = name, seed = seed, url = photoUrl, size = 96.dp, ring = true)
        // While uploading, a 96dp circular scrim with a spinner is drawn over the avatar, exactly
        // covering it.
        if (uploading) {
            Box(
                Modifier
                    .size(96.dp)
                    .clip(CircleShape)
                    .background(Aq.scrim),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    Modifier.size(28.dp),
                    color = Aq.white,
                    strokeWidth = 2.5.dp,
                )
            }
        }
        // The 48dp clickable circle gives a larger touch target than the 36dp visible button
        // inside it. The button is disabled while uploading, so a second pick cannot start until
        // the current upload finishes.
        Box(
            Modifier
                .align(Alignment.BottomEnd)
                .size(48.dp)
                .clip(CircleShape)
                .clickable(
                    enabled = !uploading,
                    role = Role.Button,
                    onClickLabel = "Change profile picture",
                ) {
                    AqHaptics.tap(view)
                    onPick()
                },
            contentAlignment = Alignment.Center,
        ) {
            Box(
                Modifier
                    .size(36.dp)
                    .aqShadow(AqElevation.E2, CircleShape)
                    .clip(CircleShape)
                    .background(Aq.bubbleOwnBrush)
                    .border(2.5.dp, Aq.sand, CircleShape),
                contentAlignment = Alignment.Center,
            ) { Icon(AqIcons3.camera, "Change profile picture", Modifier.size(18.dp), Aq.onBubbleOwn) }
        }
    }
}

/**
 * A shimmer placeholder for the avatar area: a 96dp circle the same size as the avatar, followed
 * by two bars standing in for text lines.
 */
@Composable
internal fun MeHeroSkeleton() {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AqShimmerBlock(Modifier.size(96.dp), CircleShape)
        Spacer(Modifier.height(16.dp))
        AqShimmerBlock(Modifier.width(170.dp).height(20.dp))
        Spacer(Modifier.height(10.dp))
        AqShimmerBlock(Modifier.width(210.dp).height(14.dp))
    }
}

/**
 * Every tile gets weight(1f), so all tiles share the row width equally. An empty list still draws
 * the empty card.
 */
@Composable
internal fun MeQuickActions(tiles: List<MeTile>) {
    val view = LocalView.current
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp)
            .aqCard(AqShapes.card, AqElevation.E2)
            .padding(horizontal = 6.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        tiles.forEach { tile ->
            Column(
                Modifier
                    .weight(1f)
                    .clip(AqShapes.field)
                    .clickable(
                        role = Role.Button,
                        onClickLabel = tile.label,
                    ) {
                        AqHaptics.tap(view)
                        tile.onClick()
                    }
                    .padding(vertical = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                AqIconTile(tile.icon, tone = tile.tone, size = 42.dp)
                Spacer(Modifier.height(6.dp))
                Text(
                    tile.label,
                    style = AqType.subhead,
                    color = Aq.text,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * Shows either the score with stars and a review count, or an empty state. In both cases the whole
 * card opens the reviews list.
 */
@Composable
internal fun MeRatingCard(rating: Double?, reviewCount: Int, onOpen: () -> Unit) {
    val view = LocalView.current
    // Both conditions must hold. For example, a rating of 4.6 with 0 reviews, or a null rating
    // with 3 reviews, both show the "No ratings yet" state.
    val hasRating = rating != null && reviewCount > 0
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 6.dp)
            .aqCard(AqShapes.card)
            .clickable(
                role = Role.Button,
                onClickLabel = "Open my reviews",
            ) {
                AqHaptics.tap(view)
                onOpen()
            }
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (hasRating) {
            Column(Modifier.weight(1f)) {
                Text("Your rating", style = AqType.sectionHeader, color = Aq.textMuted)
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(ratingText(rating), style = AqType.statBig, color = Aq.text)
                    Spacer(Modifier.width(6.dp))
                    // The 7dp bottom padding lifts the small "of 5" text, which is aligned to the
                    // bottom of the row, so it sits beside the large number.
                    Text("of 5", style = AqType.callout, color = Aq.muted, modifier = Modifier.padding(bottom = 7.dp))
                }
                Spacer(Modifier.height(2.dp))
                RatingStars(rating, size = 16.dp)
                Spacer(Modifier.height(6.dp))
                // A count of 1 gives "1 review from customers"; a count of 12 gives "12 reviews
                // from customers".
                Text(
                    if (reviewCount == 1) "1 review from customers" else "$reviewCount reviews from customers",
                    style = AqType.rowSubtitle,
                    color = Aq.muted,
                )
            }
        } else {
            AqIconTile(AqIcons3.star, tone = AqTone.Warning, size = 44.dp)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text("No ratings yet", style = AqType.headline, color = Aq.text)
                Text(
                    "Customers can rate a chat after it is resolved.",
                    style = AqType.rowSubtitle,
                    color = Aq.muted,
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        // "See all" is always shown. The filled star tile and its 10dp gap are added above it only
        // when there is a rating.
        Column(horizontalAlignment = Alignment.End) {
            if (hasRating) {
                AqIconTile(AqIcons3.starFilled, tone = AqTone.Warning, size = 44.dp)
                Spacer(Modifier.height(10.dp))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("See all", style = AqType.subhead, color = Aq.accentText)
                Icon(AqIcons3.chevron, null, Modifier.size(16.dp), tint = Aq.accentText)
            }
        }
    }
}
