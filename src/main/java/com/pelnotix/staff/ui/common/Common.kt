/*
 * Shared Compose building blocks for the staff screens. Several are thin wrappers that fix
 * defaults or argument order on theme components: the avatar, the shimmer block, the primary
 * button and the empty state. Others build small controls directly from Box, clip and clickable.
 * Colours come from Aq, and Pill switches styling on Aq.isDark. InkBar provides the on-ink colour
 * through composition locals, and IconTap reads that colour for its default tint, so icons inside
 * an InkBar need no explicit tint.
 */
package com.pelnotix.staff.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.data.Customer
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqAvatar
import com.pelnotix.staff.ui.theme.AqElevation
import com.pelnotix.staff.ui.theme.AqEmptyState
import com.pelnotix.staff.ui.theme.AqHaptics
import com.pelnotix.staff.ui.theme.AqPrimaryButton
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqShimmerBlock
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.theme.LocalAqBarContentColor
import com.pelnotix.staff.ui.theme.aqHeroGradient
import com.pelnotix.staff.ui.theme.aqShadow

/**
 * Forwards everything to AqAvatar, which takes the URL first and name, id and size by position, so
 * keep that order when changing parameters.
 */
@Composable fun Avatar(
    name: String,
    id: Long,
    size: Dp,
    modifier: Modifier = Modifier,
    avatarUrl: String? = null,
    isGuest: Boolean = false,
) = AqAvatar(avatarUrl, name, id, size, modifier = modifier, isGuest = isGuest)

/** Avatar for a customer; guests without a photo are shown as guests. */
@Composable fun CustomerAvatar(c: Customer, size: Dp, modifier: Modifier = Modifier) =
    Avatar(
        name = c.displayName, id = c.id, size = size,
        modifier = modifier, avatarUrl = c.avatarUrl,
        isGuest = c.isGuest && c.avatarUrl.isNullOrBlank(),
    )

/**
 * Sizes the Box to the avatar so the online dot lands on its bottom-end corner. When offline, only
 * the avatar is drawn.
 */
@Composable fun AvatarWithDot(
    c: Customer,
    size: Dp,
    online: Boolean,
    modifier: Modifier = Modifier,
    ringColor: Color = Aq.card,
) {
    Box(modifier.size(size)) {
        CustomerAvatar(c, size)
        if (online) {
            // Dot scales with the avatar but never drops below 10dp.
            val dotSize = if (size * 0.25f < 10.dp) 10.dp else size * 0.25f
            // The dot is two circles: a ringColor disc, then padding, then the online disc inside
            // it, so the padding is the ring width. For example, 48dp gives a 12dp dot with a
            // 2.5dp ring and a 7dp inner dot, while 32dp gives 8dp, raised to 10dp, with a 2dp
            // ring and a 6dp inner dot.
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .size(dotSize)
                    .background(ringColor, CircleShape)
                    .padding(if (size >= 40.dp) 2.5.dp else 2.dp)
                    .background(Aq.online, CircleShape)
            )
        }
    }
}

/** Shimmering skeleton block. */
@Composable fun SkeletonBlock(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(10.dp),
) = AqShimmerBlock(modifier, shape)

/**
 * Ink header strip below the status bar; content inside defaults to the
 * on-ink colour.
 */
@Composable fun InkBar(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The gradient is applied before the status-bar inset padding, so it paints behind the status
    // bar while the content starts below it.
    Box(
        modifier
            .fillMaxWidth()
            .aqHeroGradient()
            .windowInsetsPadding(WindowInsets.statusBars),
    ) {
        // Both locals are set: LocalContentColor reaches Material content, and
        // LocalAqBarContentColor is what commonIconTapTint reads.
        CompositionLocalProvider(
            LocalContentColor provides Aq.onInk,
            LocalAqBarContentColor provides Aq.onInk,
        ) { content() }
    }
}

// Follows the current bar content colour, falling back to Aq.onInk.
@Composable private fun commonIconTapTint(): Color =
    LocalAqBarContentColor.current.takeIf {
        // An Unspecified bar colour counts as not provided, so the onInk fallback is used.
        it != Color.Unspecified
    } ?: Aq.onInk

/**
 * The 48dp circular tap area wraps a 22dp icon, and description serves as both the click label and
 * the icon's content description. The default tint is resolved where IconTap is composed, so it
 * follows the enclosing bar colour.
 */
@Composable fun IconTap(
    icon: ImageVector,
    description: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = commonIconTapTint(),
) {
    Box(
        modifier = modifier
            .size(48.dp)
            .clip(CircleShape)
            .clickable(onClickLabel = description, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, description, Modifier.size(22.dp), tint = tint) }
}

/** 40dp chip for filter bars; tapping gives haptic feedback. */
@Composable fun Pill(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = AqShapes.chip
    val isDark = Aq.isDark
    val view = LocalView.current
    // In light theme, selected chips use accent and unselected ones surface. In dark theme,
    // selected chips use accentSoft and unselected ones surfaceRaised.
    val bg = when {
        selected && isDark -> Aq.accentSoft
        selected -> Aq.accent
        isDark -> Aq.surfaceRaised
        else -> Aq.surface
    }
    val fg = when {
        selected && isDark -> Aq.accentText
        selected -> Aq.onAccent
        else -> Aq.text
    }
    // Keyed on view and onClick, so the wrapper is rebuilt only when either changes. The haptic
    // tap fires before onClick.
    val tap = remember(view, onClick) {
        {
            AqHaptics.tap(view)
            onClick()
        }
    }
    // Unselected chips get a shadow in light theme and a 1dp border in dark theme. Selected chips
    // get neither.
    Box(
        modifier = modifier
            .height(40.dp)
            .then(if (!selected && !isDark) Modifier.aqShadow(AqElevation.E1, shape) else Modifier)
            .clip(shape)
            .background(bg)
            .then(if (!selected && isDark) Modifier.border(1.dp, Aq.border, shape) else Modifier)
            .clickable(role = Role.Button, onClick = tap)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, style = AqType.subhead, color = fg, maxLines = 1)
    }
}

/**
 * The button always fills the width, because fillMaxWidth is appended after the caller's modifier.
 */
@Composable fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) = AqPrimaryButton(text, onClick, modifier.fillMaxWidth(), enabled = enabled, loading = loading)

@Composable fun TextAction(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = Aq.tealDark,
) {
    // The minimum height of 44dp keeps a usable touch target. Clipping before clickable bounds the
    // press feedback to the buttonSmall shape.
    Box(
        modifier = modifier
            .heightIn(min = 44.dp)
            .clip(AqShapes.buttonSmall)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) { Text(text, style = AqType.buttonSmall, color = color, maxLines = 1) }
}

@Composable fun CountBadge(
    count: Int,
    modifier: Modifier = Modifier,
    color: Color = Aq.badge,
) {
    // A zero or negative count renders nothing at all, not an empty pill.
    if (count <= 0) return
    // Badges in a non-default colour use the on-accent text colour.
    val fg = if (color == Aq.badge) Aq.badgeText else Aq.onAccent
    Box(
        modifier = modifier
            .heightIn(min = 22.dp)
            .clip(AqShapes.pill)
            .background(color)
            .padding(horizontal = 7.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Counts above 99 are capped in the label: 7 shows "7", while 100 or more shows "99+".
        Text(
            if (count > 99) "99+" else count.toString(),
            color = fg, style = AqType.badge, textAlign = TextAlign.Center,
            maxLines = 1,
        )
    }
}

/**
 * Padded for section headers and limited to one line, so long titles end in an ellipsis.
 */
@Composable fun SectionLabel(text: String, modifier: Modifier = Modifier) =
    Text(
        text,
        modifier = modifier.padding(start = 16.dp, end = 16.dp, top = 14.dp, bottom = 6.dp),
        color = Aq.textMuted, style = AqType.sectionHeader,
        overflow = TextOverflow.Ellipsis, maxLines = 1,
    )

/**
 * The full-width Column centres AqEmptyState horizontally, and null is passed as AqEmptyState's
 * first argument.
 */
@Composable fun EmptyState(title: String, subtitle: String, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        AqEmptyState(null, title, subtitle)
    }
}
