/*
 * Builds the appearance settings screen as a scrolling column: a miniature chat preview comes
 * first, then four carded groups for theme mode, accent colour, text size and chat wallpaper, and
 * last a reset button with a caption. Each control reads its current value from ThemeState and
 * writes a new one through a ThemeState setter, passing the store taken from the app context. The
 * swatch, size and wallpaper tiles are each marked selectable with a radio-button role inside a
 * selectableGroup, so each group is exposed as one set of choices. The preview and the tiles draw
 * with Aq colours read during composition. drawWallpaperUnderlay is a separate DrawScope extension
 * that paints a wallpaper tile's background from colours captured before drawing.
 */
package com.pelnotix.staff.ui.appearance

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.lerp
import com.pelnotix.staff.app
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqAvatar
import com.pelnotix.staff.ui.theme.AqElevation
import com.pelnotix.staff.ui.theme.AqHaptics
import com.pelnotix.staff.ui.theme.AqMessageTick
import com.pelnotix.staff.ui.theme.AqMotion
import com.pelnotix.staff.ui.theme.AqOutlineButton
import com.pelnotix.staff.ui.theme.AqSectionHeader
import com.pelnotix.staff.ui.theme.AqSegment
import com.pelnotix.staff.ui.theme.AqSegmentedControl
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqSystemPill
import com.pelnotix.staff.ui.theme.AqTopBar
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.theme.ThemeAccentOption
import com.pelnotix.staff.ui.theme.ThemeState
import com.pelnotix.staff.ui.theme.aqBubble
import com.pelnotix.staff.ui.theme.aqCard
import com.pelnotix.staff.ui.theme.aqGlass
import com.pelnotix.staff.ui.theme.aqShadow
import com.pelnotix.staff.ui.theme.aqDoodle
import com.pelnotix.staff.ui.theme.chatWallpaper
import kotlin.math.abs

/**
 * The look-and-feel editor: theme, accent, text size and wallpaper on one screen, above a live
 * preview. There is no Save button; every choice is applied as soon as it is made.
 */
@Composable
fun AppearanceScreen(onBack: () -> Unit) {
    // The store is read once per composition and handed to every ThemeState setter below, and view
    // is kept for the AqHaptics calls, which take it as their argument.
    val store = LocalContext.current.app.store
    val view = LocalView.current
  Column(Modifier.fillMaxSize().background(Aq.sand)) {
    AqTopBar(title = "Appearance", subtitle = "Changes apply right away", onBack = onBack)
    // Only this inner column scrolls, so the top bar stays in place. The 32 dp bottom padding
    // leaves space under the last caption when the column is scrolled to its end.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(top = 4.dp, bottom = 32.dp)) {
        AppearancePreview()

        AppearanceGroup("Theme") {
            // The segment keys "light", "dark" and "system" are the values compared with
            // ThemeState.mode. onSelect receives the chosen key and passes it unchanged to
            // setMode.
            AqSegmentedControl(
                listOf(
                    AqSegment("light", "Light", AqIcons3.sun),
                    AqSegment("dark", "Dark", AqIcons3.moon),
                    AqSegment("system", "System", AqIcons3.settings),
                ),
                selected = ThemeState.mode,
                onSelect = { ThemeState.setMode(store, it) },
            )
            Spacer(Modifier.height(10.dp))
            // In system mode the hint reports the phone's current state from
            // ThemeState.systemDark, for example "It is dark right now." In the other modes it
            // only explains what System does.
            Text(
                if (ThemeState.mode == "system") {
                    "Follows the dark mode of your phone. It is ${if (ThemeState.systemDark) "dark" else "light"} right now."
                } else {
                    "System follows the dark mode of your phone."
                },
                color = Aq.muted, style = AqType.rowSubtitle,
            )
        }

        AppearanceGroup("Accent colour") {
            val options = ThemeState.options
            Column(Modifier.selectableGroup()) {
                // chunked(3) splits the options into rows of three. With seven options the rows
                // hold 3, 3 and 1, so the last row gets two weighted spacers.
                options.chunked(3).forEach { row ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // A swatch counts as selected when its key equals ThemeState.accent. Its
                        // click plays a tap haptic before calling the setter.
                        row.forEach { option ->
                            AppearanceSwatch(
                                option = option,
                                selected = ThemeState.accent == option.key,
                                onClick = {
                                    AqHaptics.tap(view)
                                    ThemeState.setAccent(store, option.key)
                                },
                                modifier = Modifier.weight(1f),
                            )
                        }
                        // Pad a short last row so every row keeps three equal columns.
                        repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }

        AppearanceGroup("Text size") {
            // Each tile receives its own scale and the current fontScale, and it is highlighted
            // only when the two differ by less than 0.01. A stored scale such as 1.05 therefore
            // highlights no tile.
            Row(Modifier.selectableGroup(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                AppearanceSizeTile(
                    label = "Small", value = 0.90f, cur = ThemeState.fontScale,
                    onClick = { ThemeState.setFontScale(store, 0.90f) }, modifier = Modifier.weight(1f),
                )
                AppearanceSizeTile(
                    label = "Normal", value = 1.00f, cur = ThemeState.fontScale,
                    onClick = { ThemeState.setFontScale(store, 1.00f) }, modifier = Modifier.weight(1f),
                )
                AppearanceSizeTile(
                    label = "Large", value = 1.15f, cur = ThemeState.fontScale,
                    onClick = { ThemeState.setFontScale(store, 1.15f) }, modifier = Modifier.weight(1f),
                )
            }
            Spacer(Modifier.height(10.dp))
            Text("The size is added to your phone's own font size setting.",
                color = Aq.muted, style = AqType.rowSubtitle)
        }

        AppearanceGroup("Chat wallpaper") {
            // The string values "dots", "plain" and "gradient" are compared with
            // ThemeState.wallpaper here and are also matched in drawWallpaperUnderlay and the
            // doodle check, so a new wallpaper key has to be handled in every one of those places.
            Row(Modifier.selectableGroup(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                AppearanceWallpaperTile(
                    label = "Doodle", value = "dots", selected = ThemeState.wallpaper == "dots",
                    onClick = { ThemeState.setWallpaper(store, "dots") },
                    modifier = Modifier.weight(1f),
                )
                AppearanceWallpaperTile(
                    label = "Plain", value = "plain", selected = ThemeState.wallpaper == "plain",
                    onClick = { ThemeState.setWallpaper(store, "plain") },
                    modifier = Modifier.weight(1f),
                )
                AppearanceWallpaperTile(
                    label = "Gradient", value = "gradient", selected = ThemeState.wallpaper == "gradient",
                    onClick = { ThemeState.setWallpaper(store, "gradient") },
                    modifier = Modifier.weight(1f),
                )
            }
        }

        Spacer(Modifier.height(18.dp))
        Box(Modifier.padding(horizontal = 14.dp)) {
            // Reset uses AqHaptics.confirm rather than tap and hands the store to
            // ThemeState.reset.
            AqOutlineButton(
                "Reset to defaults",
                onClick = {
                    AqHaptics.confirm(view)
                    ThemeState.reset(store)
                },
            )
        }
        // The caption takes the default accent's label from optionFor(ACCENT_DEFAULT), so it
        // always names the current default accent. The other three defaults in the sentence are
        // literal text and do not follow ThemeState.
        val defaultAccent = ThemeState.optionFor(ThemeState.ACCENT_DEFAULT).label
        Text(
            "Light, $defaultAccent, normal text and the doodle wallpaper.",
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
            color = Aq.textMuted, textAlign = TextAlign.Center, style = AqType.rowSubtitle,
        )
    }
  }
}

/** A titled card holding one group of controls. */
@Composable
private fun AppearanceGroup(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The heading semantics lets screen readers move between groups by heading. The header sits
    // outside the card, and the content lambda runs in the card's ColumnScope, so callers can use
    // weight and align.
    AqSectionHeader(
        title,
        Modifier.padding(top = 8.dp).semantics { heading() },
        horizontalPadding = 22.dp,
    )
    // The padding before aqCard sets the card's outer margin, and the padding after it insets the
    // content by 16 dp inside the card.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 2.dp)
            .aqCard(AqShapes.card).padding(16.dp),
        content = content,
    )
}

/**
 * A miniature chat drawn with the current colours, so every change on this screen shows up here
 * right away.
 */
@Composable
private fun AppearancePreview() {
    // clearAndSetSemantics replaces the semantics of every text and icon inside with a single
    // description. A screen reader therefore announces the preview as one item and does not read
    // out the sample messages.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp)
            .aqCard(AqShapes.cardLarge, AqElevation.E2)
            .clearAndSetSemantics { contentDescription = "Preview of a chat with the chosen look" },
    ) {
        Row(
            Modifier.fillMaxWidth().aqGlass()
                .padding(start = 8.dp, top = 10.dp, end = 12.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(AqIcons3.back, null, Modifier.size(22.dp), Aq.accentText)
            Spacer(Modifier.width(6.dp))
            // The avatar has no image and uses a fixed sample name, so the header looks the same
            // however the settings change.
            AqAvatar(null, "Mira Solen", 3L, 36.dp, online = true)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text("Mira Solen", color = Aq.text, style = AqType.threadName, maxLines = 1)
                Text("Online", color = Aq.successText, style = AqType.threadStatus, maxLines = 1)
            }
            Icon(AqIcons3.search, null, Modifier.size(20.dp), Aq.muted)
            Spacer(Modifier.width(14.dp))
            Icon(AqIcons3.more, null, Modifier.size(20.dp), Aq.muted)
        }
        Column(
            Modifier.fillMaxWidth().chatWallpaper()
                .padding(horizontal = 10.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            AqSystemPill("Today", onWallpaper = true)
            // The incoming bubble is aligned to the start and the own bubble to the end. Each is
            // capped at 250 dp wide, so longer text wraps as it would in a thread.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start) {
                Column(Modifier.widthIn(max = 250.dp).aqBubble(own = false, tail = true)) {
                    Text("Hi! Is my order ready?", color = Aq.bubbleInText, style = AqType.bubble)
                    Text("09:41", Modifier.align(Alignment.End), color = Aq.bubbleInTime, style = AqType.meta)
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                Column(Modifier.widthIn(max = 250.dp).aqBubble(own = true, tail = true)) {
                    Text("Yes, it ships today.", color = Aq.onBubbleOwn, style = AqType.bubble)
                    Row(Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                        Text("09:42", color = Aq.bubbleOwnTime, style = AqType.meta)
                        Spacer(Modifier.width(3.dp))
                        AqMessageTick(state = "read", own = true)
                    }
                }
            }
        }
        // The composer bar under the chat, with its send button.
        Row(
            Modifier.fillMaxWidth().background(Aq.surface2).padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The input field uses surfaceRaised in dark themes and surface in light ones. Clip
            // comes before background, so the fill takes the rounded composer shape, and a 1 dp
            // border follows the same shape.
            Box(
                Modifier.weight(1f).height(44.dp).clip(AqShapes.composer)
                    .background(if (Aq.isDark) Aq.surfaceRaised else Aq.surface)
                    .border(1.dp, Aq.border, AqShapes.composer)
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.CenterStart,
            ) { Text("Message", color = Aq.textMuted, style = AqType.body, maxLines = 1) }
            Spacer(Modifier.width(8.dp))
            // The send button is filled with Aq.fabBrush, and its icon uses the own-bubble text
            // colour. aqShadow is applied before the circular clip.
            Box(
                Modifier.size(44.dp)
                    .aqShadow(AqElevation.Fab, CircleShape)
                    .clip(CircleShape).background(Aq.fabBrush),
                contentAlignment = Alignment.Center,
            ) { Icon(AqIcons3.send, null, Modifier.size(20.dp), Aq.onBubbleOwn) }
        }
    }
}

/** One accent choice: the colour it uses, drawn as a round swatch in its own light/dark shade. */
@Composable
private fun AppearanceSwatch(
    option: ThemeAccentOption,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The swatch always draws the option's own palette for the current dark state, not the active
    // accent, so each swatch previews the colour it stands for. mint to bubbleEnd forms the fill,
    // and teal is used for the ring.
    val c = if (ThemeState.isDark) option.dark else option.light
    val swatch = Brush.linearGradient(listOf(c.mint, c.bubbleEnd))
    val ringColor = c.teal
    // t runs toward 1 when the swatch becomes selected and back toward 0 when it is deselected,
    // using the AqMotion.fab spec. It drives both the ring's alpha and the disc's scale.
    val t by animateFloatAsState(
        if (selected) 1f else 0f, AqMotion.fab(), label = "appearanceSwatch",
    )
    // Clip comes before selectable, so the press indication stays inside the rounded field shape.
    // The content description adds the word "accent" to the option label.
    Column(
        modifier.clip(AqShapes.field)
            .selectable(selected, role = Role.RadioButton, onClick = onClick)
            .semantics { contentDescription = "${option.label} accent" }
            .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(56.dp), contentAlignment = Alignment.Center) {
            // Selection ring, faded in and out with the animation.
            Canvas(Modifier.size(56.dp)) {
                // Below 0.01 the ring is not drawn at all. Its radius is half the 56 dp box minus
                // 1.5 dp, or 26.5 dp. A 2 dp stroke centred on that radius reaches 27.5 dp,
                // staying 0.5 dp inside the edge.
                if (t > 0.01f) {
                    drawCircle(
                        ringColor.copy(alpha = t),
                        radius = size.minDimension / 2f - 1.5.dp.toPx(),
                        style = Stroke(width = 2.dp.toPx()),
                    )
                }
            }
            // The scale is s = 0.9 + 0.1·t, so the 42 dp disc draws at about 37.8 dp when
            // unselected, 39.9 dp halfway, and full size when selected. graphicsLayer changes only
            // the drawing, not the layout size.
            Box(
                Modifier.size(42.dp).graphicsLayer { val s = 0.9f + 0.1f * t; scaleX = s; scaleY = s }
                    .aqShadow(AqElevation.E1, CircleShape)
                    .clip(CircleShape).background(swatch),
                contentAlignment = Alignment.Center,
            ) {
                // The check mark follows the selected flag directly, so it appears at once while
                // the ring and the scale are still animating.
                if (selected) {
                    Icon(AqIcons3.check, null, Modifier.size(20.dp), c.ownText)
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(
            option.label,
            color = if (selected) Aq.text else Aq.muted,
            style = if (selected) AqType.subhead else AqType.rowSubtitle,
            maxLines = 1,
        )
    }
}

/** One text-size choice, with a small "Aa" drawn at the size it stands for. */
@Composable
private fun AppearanceSizeTile(
    label: String, value: Float, cur: Float, onClick: () -> Unit, modifier: Modifier = Modifier,
) {
    val view = LocalView.current
    // Floats are compared with a 0.01 tolerance rather than ==. For example, a cur of 0.9000001
    // still selects the Small tile.
    val sel = abs(cur - value) < 0.01f
    // Unselected tiles use surfaceRaised in dark themes and surfaceSunken in light ones. The
    // selected tile's border grows from 1 dp to 1.5 dp and switches to the accent colour.
    Column(
        modifier.heightIn(min = 76.dp).clip(AqShapes.field)
            .background(
                if (sel) Aq.accentSofter
                else if (Aq.isDark) Aq.surfaceRaised else Aq.surfaceSunken
            )
            .border(if (sel) 1.5.dp else 1.dp, if (sel) Aq.accent else Aq.border, AqShapes.field)
            .selectable(selected = sel, role = Role.RadioButton) {
                // The tap haptic fires first, then the caller's onClick runs.
                AqHaptics.tap(view); onClick()
            }
            .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // The sample glyphs scale an 18 sp font and 24 sp line height by value. Large draws at
        // 20.7 sp on 27.6 sp, and Small at 16.2 sp on 21.6 sp.
        Text(
            "Aa",
            color = if (sel) Aq.accentText else Aq.text,
            style = AqType.headline.copy(
                fontSize = (18f * value).sp, lineHeight = (24f * value).sp,
            ),
        )
        Spacer(Modifier.height(2.dp))
        Text(label, color = if (sel) Aq.accentText else Aq.muted, style = AqType.subhead)
    }
}

/** One wallpaper choice, previewed as a small patch of that wallpaper with two bubbles on it. */
@Composable
private fun AppearanceWallpaperTile(
    label: String, value: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier,
) {
    // These colours are read into locals during composition, and the drawBehind lambda below uses
    // the captured locals rather than reading Aq while drawing.
    val view = LocalView.current
    val wallpaperTop = Aq.wallpaperTop
    val wallpaperBottom = Aq.wallpaperBottom
    val wallpaperFlat = Aq.wallpaper
    val accentSoft = Aq.accentSoft
    val isDark = Aq.isDark
    val bubbleIn = Aq.bubbleIn
    val bubbleOwnBrush = Aq.bubbleOwnBrush
    Column(
        modifier.clip(AqShapes.field)
            .border(if (selected) 2.dp else 1.dp, if (selected) Aq.accent else Aq.border, AqShapes.field)
            .selectable(selected = selected, role = Role.RadioButton) {
                AqHaptics.tap(view); onClick()
            },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The patch is drawn in layers: first the underlay, then the doodle pattern for "dots"
        // only, then 8 dp of padding around two pill shapes that stand for an incoming and an own
        // bubble.
        Box(
            Modifier.fillMaxWidth().height(78.dp)
                .drawBehind {
                    drawWallpaperUnderlay(value, wallpaperFlat, wallpaperTop, accentSoft, isDark, wallpaperBottom)
                }
                // The doodle is drawn at 1.6 times its usual opacity here.
                .then(
                    if (value == "dots") Modifier.aqDoodle(
                        Aq.doodle, Aq.doodleOpacity * 1.6f,
                    )
                    else Modifier
                )
                .padding(8.dp),
        ) {
            // The incoming pill sits at the top start, 34 by 12 dp with a solid fill. The own pill
            // sits at the bottom end, 40 by 12 dp, and is clipped to the pill shape before it is
            // filled with the own-bubble brush.
            Box(Modifier.align(Alignment.TopStart).size(34.dp, 12.dp).background(bubbleIn, AqShapes.pill))
            Box(
                Modifier.align(Alignment.BottomEnd).size(40.dp, 12.dp)
                    .clip(AqShapes.pill).background(bubbleOwnBrush),
            )
        }
        // The label strip uses the softer accent when the tile is selected and surface2 otherwise.
        Box(
            Modifier.fillMaxWidth()
                .background(if (selected) Aq.accentSofter else Aq.surface2)
                .padding(vertical = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                label,
                color = if (selected) Aq.accentText else Aq.text,
                style = AqType.subhead,
            )
        }
    }
}

/**
 * The wallpaper tile's underlay for [value]: flat, tinted gradient, or the plain gradient. The
 * tile's draw callback (and AppearanceScreenKtExternalSyntheticLambda4) hand on to it.
 */
internal fun DrawScope.drawWallpaperUnderlay(
    value: String, flat: Color, top: Color, accentSoft: Color, isDark: Boolean, bottom: Color,
) {
    // Any value other than "plain" or "gradient", including "dots" and unknown keys, gets the
    // plain top-to-bottom gradient. For "gradient", the top colour is blended toward accentSoft by
    // 0.7 in light themes and 0.55 in dark ones, so in light themes it sits 70% of the way to the
    // accent tint. The bottom colour is left unblended.
    drawRect(
        when (value) {
            "plain" -> SolidColor(flat)
            "gradient" -> Brush.verticalGradient(
                listOf(
                    lerp(top, accentSoft, if (isDark) 0.55f else 0.7f),
                    bottom,
                ),
            )
            else -> Brush.verticalGradient(listOf(top, bottom))
        },
    )
}
