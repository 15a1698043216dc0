package com.pelnotix.staff.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.pelnotix.staff.ui.common.AqIcons3

/**
 * The app's card: full width with a side inset, drawn with [aqCard], and clickable only when
 * [onClick] is given. [verticalPadding] pads the content on all sides.
 */
@Composable
fun AqCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    horizontalPadding: Dp = 14.dp,
    verticalPadding: Dp = 16.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = AqShapes.card
    // Order matters here. The outer padding acts as a margin (14dp sides, 6dp top and bottom by
    // default) outside the card face. Clickable comes after aqCard, so the tap area covers only
    // the face. The last padding is inside the tap area, so taps on the inner padding still count.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = horizontalPadding, vertical = 6.dp)
            .aqCard(shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(verticalPadding),
        content = content,
    )
}

/** Loading placeholder block drawn with [AqShimmerBlock]. */
@Composable
fun AqSkeleton(modifier: Modifier = Modifier, shape: Shape = RoundedCornerShape(10.dp)) {
    AqShimmerBlock(modifier, shape)
}

/** Switch colours on the accent, with a raised (dark) or sunken (light) track when off. */
@Composable
fun aqSwitchColors(): SwitchColors = SwitchDefaults.colors(
    checkedThumbColor = Aq.white,
    checkedTrackColor = Aq.accent,
    checkedBorderColor = Aq.accent,
    uncheckedThumbColor = if (Aq.isDark) Aq.muted else Aq.white,
    uncheckedTrackColor = if (Aq.isDark) Aq.surfaceRaised else Aq.surfaceSunken,
    uncheckedBorderColor = Aq.border,
)

/**
 * Full-width top bar that grows to cover the status bar. Its fill is glass when [glass] is set,
 * the hero gradient when [hero] is set, and the hero background otherwise. Shows a title, an
 * optional subtitle, an optional back button and trailing actions.
 */
@Composable
fun AqTopBar(
    title: String,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
    subtitle: String? = null,
    hero: Boolean = Aq.heroHeaders,
    glass: Boolean = false,
) {
    // Hero ink applies only to a hero bar without glass. Glass and plain bars use the normal text
    // colours.
    val onHeader = if (hero && !glass) Aq.onHero else Aq.text
    val mutedOnHeader = if (hero && !glass) Aq.onHeroMuted else Aq.muted
    // In glass mode the back glyph uses the accent ink.
    val backTint = if (glass) Aq.accentText else onHeader
    // Glass is checked first, so it wins over hero when both are set, matching the ink choice
    // above that uses hero colours only when glass is off.
    val fill = when {
        glass -> Modifier.aqGlass(topBorder = false, bottomBorder = true)
        hero -> Modifier.aqHeroGradient()
        else -> Modifier.aqHeroBackground()
    }
    // The fill is applied before the status-bar inset padding, so the background reaches under the
    // status bar while the row sits below it.
    Box(
        modifier = modifier.fillMaxWidth().then(fill)
            .windowInsetsPadding(WindowInsets.statusBars),
        contentAlignment = Alignment.TopStart,
    ) {
        // Bar content inherits the header ink through these locals.
        CompositionLocalProvider(
            LocalContentColor provides onHeader,
            LocalAqBarContentColor provides onHeader,
        ) {
        // Start padding is 2dp when a back button leads the row and 16dp otherwise.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .padding(start = if (onBack != null) 2.dp else 16.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (onBack != null) {
                AqIconButton(AqIcons3.back, "Back", onClick = onBack, tint = backTint)
                Spacer(Modifier.width(2.dp))
            }
            // The weighted column takes the leftover width, which pushes actions() to the end.
            // Long titles ellipsize instead of squeezing the actions.
            Column(Modifier.weight(1f).padding(vertical = 6.dp)) {
                Text(title, color = onHeader, style = AqType.headline, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A blank subtitle counts as absent, so the bar stays one line.
                if (!subtitle.isNullOrBlank()) {
                    Text(
                        subtitle, color = mutedOnHeader, style = AqType.threadStatus,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            actions()
        }
        }
    }
}

/**
 * Compact filter / status chip — a coloured tag with one line of text. The colours are passed in
 * so each state keeps its meaning.
 */
@Composable
fun AqChip(
    text: String,
    background: Color,
    textColor: Color,
    modifier: Modifier = Modifier,
) {
    // Clip comes before the background, so the fill follows the tag shape.
    Box(
        modifier = modifier
            .heightIn(min = 22.dp)
            .clip(AqShapes.tag)
            .background(background)
            .padding(horizontal = 8.dp, vertical = 3.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = textColor, style = AqType.tag, maxLines = 1)
    }
}

/**
 * The secondary button: a surface fill with a 1dp hairline border and accent text (muted when
 * disabled). Shows a spinner instead of the text while [loading], and ignores taps then.
 */
@Composable
fun AqOutlineButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    val shape = AqShapes.button
    // Clip comes before the background and clickable, so the fill and the press ripple keep the
    // rounded button shape.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(52.dp)
            .clip(shape)
            .background(if (Aq.isDark) Aq.surfaceRaised else Aq.surface)
            .border(1.dp, Aq.border, shape)
            .clickable(enabled = enabled && !loading, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // While loading, the spinner replaces the text and taps are off even if enabled is true.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                strokeWidth = 2.5.dp,
                color = Aq.accent,
            )
        } else {
            // Text colour only tracks enabled, because the text is not shown while loading.
            Text(text, style = AqType.button, color = if (enabled) Aq.accentText else Aq.textMuted,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * A tinted notice block with a leading glyph: a warning by default, while [danger] or [success]
 * switch its tint, ink and icon.
 */
@Composable
fun AqNotice(
    text: String,
    modifier: Modifier = Modifier,
    danger: Boolean = false,
    success: Boolean = false,
) {
    // If both flags are set, danger wins over success for tint, ink and icon alike.
    val bg = when { danger -> Aq.dangerTint; success -> Aq.successTint; else -> Aq.warningTint }
    val fg = when { danger -> Aq.dangerText; success -> Aq.successText; else -> Aq.warningText }
    val icon = when { danger -> AqIcons3.alert; success -> AqIcons3.checkCircle; else -> AqIcons3.info }
    // Top alignment keeps the icon by the first line when the text wraps.
    Row(
        modifier = modifier.fillMaxWidth().clip(AqShapes.field).background(bg).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(icon, contentDescription = null, tint = fg, modifier = Modifier.padding(top = 1.dp).size(18.dp))
        Spacer(Modifier.width(10.dp))
        Text(text, color = fg, style = AqType.rowSubtitle.copy(fontWeight = FontWeight.Medium), modifier = Modifier.weight(1f))
    }
}

/**
 * Tappable list row: an [AqIconTile], a title with an optional muted subtitle below it, an optional
 * trailing value, and a chevron. [hasBadge] puts a small warning dot, ringed in the surface colour,
 * on the tile's top-right corner. No card chrome — the caller wraps a group of these in an [AqCard].
 */
@Composable
fun AqListRow(
    icon: ImageVector,
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    hasBadge: Boolean = false,
    trailing: String? = null,
) {
    // Clip comes before clickable, so the ripple keeps the small-button shape. The title doubles
    // as the click label for accessibility.
    Row(
        modifier = modifier.fillMaxWidth().heightIn(min = 56.dp).clip(AqShapes.buttonSmall)
            .clickable(onClickLabel = title, role = Role.Button, onClick = onClick)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box {
            AqIconTile(icon)
            // The 2dp ring in the surface colour sets the dot apart from the tile edge it
            // overlaps.
            if (hasBadge) {
                Box(
                    Modifier.align(Alignment.TopEnd).size(10.dp)
                        .background(Aq.warning, CircleShape)
                        .border(2.dp, Aq.surface2, CircleShape),
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = Aq.text,
                style = AqType.rowTitle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank subtitle is skipped along with its 1dp gap. A real one may wrap to two
            // lines.
            if (!subtitle.isNullOrBlank()) {
                Spacer(Modifier.height(1.dp))
                Text(
                    subtitle,
                    color = Aq.muted,
                    style = AqType.rowSubtitle,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // A blank trailing value shows nothing, not even its spacers.
        if (!trailing.isNullOrBlank()) {
            Spacer(Modifier.width(8.dp))
            Text(trailing, color = Aq.muted, style = AqType.callout, maxLines = 1)
            Spacer(Modifier.width(2.dp))
        }
        // The chevron is decorative and has no content description. The row is announced through
        // its click label.
        Icon(AqIcons3.chevron, contentDescription = null, tint = Aq.textMuted, modifier = Modifier.size(18.dp))
    }
}
