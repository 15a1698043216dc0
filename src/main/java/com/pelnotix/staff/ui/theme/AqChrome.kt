/*
 * Draws the shared screen chrome: section and large-title headers, hero header, card and sign-in
 * hero, the glass bottom tab bar, the brand mark, a disclosure row, privacy preset cards and stat
 * displays. Hero-coloured pieces pick their ink through aqHeroInk and aqHeroMuted, which follow
 * Aq.heroHeaders, so turning that flag off switches titles and subtitles to the normal text
 * colours together. Most pieces are stateless and take their data and callbacks from the caller.
 * AqDisclosure is the exception: it holds its own open flag. The brand mark's vector paths are
 * parsed once and reused by every AqBrandMark.
 */
package com.pelnotix.staff.ui.theme

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.pelnotix.staff.ui.common.AqIcons3

/** Bold body text. */
val aqBodyBold: TextStyle get() = AqType.bodyStrong

/** Fixed sizes shared by rows. */
object AqMetrics {
    /** Trailing glyph of a settings row. */
    val Glyph = 20.dp
}

/** Read-only facts about the user's theme choices. */
object AqTheme {
    /** True once any of accent, mode, text size or wallpaper differs from its default. */
    val isCustomised: Boolean
        get() = ThemeState.accent != ThemeState.ACCENT_DEFAULT || ThemeState.mode != ThemeState.MODE_DEFAULT ||
            ThemeState.fontScale != 1f || ThemeState.wallpaper != ThemeState.WALLPAPER_DOTS
}

/** Ink for text laid on the hero background. */
private val aqHeroInk get() = if (Aq.heroHeaders) Aq.onHero else Aq.text
/**
 * Muted partner of aqHeroInk. It reads the same flag, so a subtitle never ends up on a different
 * scheme from its title.
 */
private val aqHeroMuted get() = if (Aq.heroHeaders) Aq.onHeroMuted else Aq.muted

/** Section title over a group of rows, with an optional [action] link at the end. */
@Composable
fun AqSectionHeader(
    title: String,
    modifier: Modifier = Modifier,
    action: String? = null,
    onAction: (() -> Unit)? = null,
    topPadding: Dp = 16.dp,
    horizontalPadding: Dp = 20.dp,
) {
    // The same horizontalPadding goes on both sides. Only the top gap can be changed; the bottom
    // gap stays at 8dp.
    Row(
        modifier.fillMaxWidth().padding(start = horizontalPadding, end = horizontalPadding, top = topPadding, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title takes all the spare width, which pushes the action to the end. The heading
        // semantics let screen readers jump between sections.
        Text(title, color = Aq.muted, style = AqType.sectionHeader, modifier = Modifier.weight(1f).semantics { heading() })
        // The link needs both a label and a callback: a label without onAction draws nothing.
        if (action != null && onAction != null) {
            // Clipping before clickable keeps the ripple inside the tag shape. Because the padding
            // comes after clickable, the 4dp around the text is also part of the tap area.
            Text(action, color = Aq.accentText, style = AqType.subhead,
                modifier = Modifier.clip(AqShapes.tag).clickable(role = Role.Button, onClick = onAction).padding(4.dp))
        }
    }
}

/** Full-width hero at the top of a screen, under the status bar; content inks for the hero. */
@Composable
fun AqHeroHeader(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Content that sets no colour of its own, such as a plain Icon, inherits the hero ink through
    // LocalContentColor.
    CompositionLocalProvider(LocalContentColor provides aqHeroInk) {
        // The background goes on before the status-bar inset padding, so the hero fills behind the
        // status bar while the content starts below it.
        Column(
            modifier.fillMaxWidth().aqHeroBackground(doodle = true).windowInsetsPadding(WindowInsets.statusBars).padding(bottom = 16.dp),
            content = content,
        )
    }
}

/** A card filled with the hero gradient ([doodle] adds the pattern); content inks for the hero. */
@Composable
fun AqHeroCard(modifier: Modifier = Modifier, doodle: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    // This uses Aq.onHero rather than aqHeroInk, so the card ignores Aq.heroHeaders and always
    // inks for its gradient fill.
    CompositionLocalProvider(LocalContentColor provides Aq.onHero) {
        // The shadow comes before the clip so it is drawn outside the rounded shape instead of
        // being cut off by it.
        Column(
            modifier.fillMaxWidth().aqShadow(AqElevation.E2, AqShapes.cardLarge).clip(AqShapes.cardLarge)
                .aqHeroGradient(doodle).padding(18.dp),
            content = content,
        )
    }
}

/**
 * Large-title header for a tab: the [title] with trailing [actions], a [subtitle] or [count]
 * line, and an optional [bottom] slot (e.g. a search field).
 */
@Composable
fun AqLargeTitleTopBar(
    title: String,
    subtitle: String? = null,
    count: String? = null,
    actions: @Composable RowScope.() -> Unit = aqNoActions,
    showDivider: Boolean = true,
    modifier: Modifier = Modifier,
    bottom: (@Composable () -> Unit)? = null,
) {
    // Both locals carry the hero ink, so anything in the actions slot that reads either one
    // matches the title.
    CompositionLocalProvider(LocalContentColor provides aqHeroInk, LocalAqBarContentColor provides aqHeroInk) {
        Column(modifier.fillMaxWidth().aqHeroBackground().windowInsetsPadding(WindowInsets.statusBars)) {
            Row(Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(start = 20.dp, end = 8.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The title is one line with an ellipsis and takes the remaining width, so the
                // actions never get pushed off the row.
                Text(title, color = aqHeroInk, style = AqType.largeTitle, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f).semantics { heading() })
                actions()
            }
            // subtitle wins when both are given, and count is then dropped. A blank or missing
            // result hides the line entirely.
            val line = subtitle ?: count
            if (!line.isNullOrBlank()) {
                Text(line, color = aqHeroMuted, style = AqType.callout, modifier = Modifier.padding(horizontal = 20.dp))
            }
            // The bottom slot is inset 16dp, less than the 20dp title inset, and sits 12dp below
            // the line above it.
            if (bottom != null) Box(Modifier.padding(start = 16.dp, end = 16.dp, top = 12.dp)) { bottom() }
            Spacer(Modifier.height(12.dp))
            // The 12dp spacer stays even when there is no divider, so the bar ends with the same
            // gap either way.
            if (showDivider) ThemeDivider()
        }
    }
}

/** Bottom tab bar on glass: icon and label per [AqNavItem], accent on the [selected] key. */
@Composable
fun AqGlassBottomBar(
    items: List<AqNavItem>,
    selected: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // navigationBarsPadding comes before height, so the fixed AqSpace.navBar height applies only
    // to the content area. The glass background then reaches down under the system navigation bar.
    Row(modifier.fillMaxWidth().aqGlass().navigationBarsPadding().height(AqSpace.navBar), verticalAlignment = Alignment.CenterVertically) {
        items.forEach { item ->
            val on = item.key == selected
            // Matching is by key equality. If selected matches no key, no tab is highlighted; if
            // two items share a key, both are.
            val ink = if (on) Aq.accentText else Aq.muted
            Column(
                Modifier.weight(1f).fillMaxWidth().clickable(role = Role.Tab) { onSelect(item.key) }.padding(vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box {
                    Icon(item.icon, null, tint = ink, modifier = Modifier.size(24.dp))
                    // A positive badge count takes precedence over the dot. The dot shows only
                    // when badge is zero or less and dot is set.
                    if (item.badge > 0) AqUnreadBadge(item.badge, Modifier.align(Alignment.TopEnd).padding(start = 14.dp), dense = true)
                    else if (item.dot) Box(Modifier.align(Alignment.TopEnd).size(8.dp).background(Aq.badge, CircleShape))
                }
                Spacer(Modifier.height(2.dp))
                Text(item.label, color = ink, style = if (on) AqType.navLabelActive else AqType.navLabel, maxLines = 1)
            }
        }
    }
}

/** The brand mark's bubble and letter in a 100-unit box, parsed once. */
private val aqMarkPaths: AqMarkPaths by lazy {
    // Both paths use a 100×100 unit box; AqBrandMark scales them to its size at draw time. The
    // lazy delegate parses them on first use only.
    AqMarkPaths(
        bubble = PathParser().parsePathString("M22 8h56a14 14 0 0 1 14 14v40a14 14 0 0 1-14 14H46L26 92V76h-4A14 14 0 0 1 8 62V22A14 14 0 0 1 22 8z").toPath(),
        letter = PathParser().parsePathString("M40 62V26h13a10 10 0 0 1 0 20H40").toPath(),
    )
}

/** The app's mark: an accent chat bubble holding a white letter. */
@Composable
fun AqBrandMark(size: Dp, modifier: Modifier = Modifier) {
    // The colours are read here, during composition, and captured by the draw lambda below.
    val from = Aq.accent
    val to = Aq.accentStrong
    val ink = Aq.onAccent
    Canvas(modifier.size(size)) {
        // The factor is the canvas width divided by 100. For example, a 200px-wide canvas scales
        // by 2, so the bubble's 8..92 span becomes 16..184px.
        scale(this.size.width / 100f, pivot = Offset.Zero) {
            // The gradient endpoints are in the same unit space, so after scaling it runs corner
            // to corner at any size.
            drawPath(aqMarkPaths.bubble, Brush.linearGradient(listOf(from, to), Offset.Zero, Offset(100f, 100f)))
            // The 9-unit stroke is scaled too: 18px on a 200px canvas. Round caps and joins keep
            // the letter's ends soft.
            drawPath(aqMarkPaths.letter, ink, style = Stroke(9f, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
    }
}

/** Sign-in hero: the mark, the wordmark, the [title] and an optional [subtitle], on the hero. */
@Composable
fun AqBrandHero(modifier: Modifier = Modifier, title: String, subtitle: String? = null, markSize: Dp = 84.dp) {
    // The 60dp bottom padding is much larger than the top padding and leaves room under the title
    // area.
    Column(
        modifier.fillMaxWidth().aqHeroBackground(doodle = true).windowInsetsPadding(WindowInsets.statusBars)
            .padding(start = 24.dp, end = 24.dp, top = 28.dp, bottom = 60.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AqBrandMark(markSize)
        Spacer(Modifier.height(14.dp))
        Text("Pelnotix", color = aqHeroInk, style = AqType.wordmark)
        Text(title, color = aqHeroMuted, style = AqType.subhead)
        if (!subtitle.isNullOrBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(subtitle, color = aqHeroMuted, style = AqType.callout, textAlign = TextAlign.Center)
        }
    }
}

/** Start-up splash: the mark and wordmark on the hero gradient. */
@Composable
fun AqSplashScreen(modifier: Modifier = Modifier) {
    // The splash draws the hero gradient with Aq.onHero ink directly, so unlike the headers it
    // ignores Aq.heroHeaders.
    Box(modifier.fillMaxSize().aqHeroGradient(doodle = true), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            AqBrandMark(88.dp)
            Spacer(Modifier.height(16.dp))
            Text("Pelnotix", color = Aq.onHero, style = AqType.wordmark)
        }
    }
}

/** A [title] row that opens and closes its [content]. */
@Composable
fun AqDisclosure(title: String, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Each disclosure keeps its own flag. It starts closed, and rememberSaveable keeps it across
    // recomposition and configuration changes.
    var open by rememberSaveable { mutableStateOf(false) }
    Column(modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().clip(AqShapes.buttonSmall).clickable(role = Role.Button) { open = !open }.padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, color = Aq.text, style = AqType.rowTitle, modifier = Modifier.weight(1f))
            // A rotation of 180 degrees turns the same chevron upside down while the section is
            // open.
            Icon(AqIcons3.chevronDown, null, tint = Aq.muted, modifier = Modifier.size(20.dp).rotate(if (open) 180f else 0f))
        }
        // While closed, AnimatedVisibility removes the content once the exit animation ends, so a
        // closed body takes no space.
        AnimatedVisibility(open) { Column(Modifier.padding(bottom = 8.dp)) { content() } }
    }
}

/** Muted explanatory text inside an [AqDisclosure]. */
@Composable
fun AqDisclosureBody(text: String, modifier: Modifier = Modifier) {
    Text(text, color = Aq.muted, style = AqType.callout, modifier = modifier)
}

/** Choosable card for a group privacy preset [key]: its illustration, title, description, radio. */
@Composable
fun AqPresetCard(
    key: String,
    title: String,
    description: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // "channel" and "private" get their own art. Any other key, including unknown ones, falls back
    // to the group illustration.
    val art = when (key) { "channel" -> AqIllustration.PrivacyChannel; "private" -> AqIllustration.PrivacyPrivate; else -> AqIllustration.PrivacyGroup }
    // Unselected cards pass a 0dp border width, so only a selected card shows the 2dp accent
    // outline. The whole row is tappable with the radio-button role.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .aqCard()
            .border(if (selected) 2.dp else 0.dp, if (selected) Aq.accent else Aq.surface2, AqShapes.card)
            .clickable(role = Role.RadioButton, onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AqIllustrationImage(art, width = 72.dp, height = 54.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = Aq.text, style = AqType.rowTitleStrong)
            Text(description, color = Aq.muted, style = AqType.rowSubtitle)
        }
        Spacer(Modifier.width(8.dp))
        // The radio only shows selected; taps are handled by the row's clickable.
        AqRadio(selected)
    }
}

/** One figure of an [AqStatStrip]. */
class AqStat(val value: String, val label: String)

/** Figures side by side on one card, split by hairlines. */
@Composable
fun AqStatStrip(stats: List<AqStat>, modifier: Modifier = Modifier) {
    /**
     * The first padding is an outer margin around the card, and the second is inner space inside
     * it.
     */
    Row(
        modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).aqCard().padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A hairline goes before every stat except the first, so three stats get two dividers.
        // Each column takes an equal share of the width.
        stats.forEachIndexed { i, stat ->
            if (i > 0) Box(Modifier.width(1.dp).height(32.dp).background(Aq.divider))
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(stat.value, color = Aq.text, style = AqType.titleSmall, maxLines = 1)
                Text(stat.label, color = Aq.muted, style = AqType.caption, maxLines = 1)
            }
        }
    }
}

/**
 * A figure card: [label], big [value], a [subtitle] in success ink when [subtitleOk] is true,
 * warning ink when false and muted when null, and a muted [caption].
 */
@Composable
fun AqStatTile(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    subtitleOk: Boolean? = null,
    caption: String? = null,
    onClick: (() -> Unit)? = null,
) {
    // The tile is tappable only when onClick is given. Without it the card is purely for display.
    Column(
        modifier.aqCard().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(label, color = Aq.muted, style = AqType.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(value, color = Aq.text, style = AqType.stat, maxLines = 1)
        if (!subtitle.isNullOrBlank()) {
            // The null case of the tri-state subtitleOk gives neutral ink: true means success,
            // false means warning.
            val ink = when (subtitleOk) { true -> Aq.successText; false -> Aq.warningText; null -> Aq.muted }
            Text(subtitle, color = ink, style = AqType.caption, maxLines = 1)
        }
        // The caption may wrap to two lines, unlike the one-line label, value and subtitle above
        // it.
        if (!caption.isNullOrBlank()) Text(caption, color = Aq.textMuted, style = AqType.caption, maxLines = 2)
    }
}
