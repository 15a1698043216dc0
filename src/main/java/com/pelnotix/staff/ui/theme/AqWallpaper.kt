/*
 * Paints the chat background as a solid colour or a vertical gradient, and can lay a tiled pattern
 * of small line glyphs over it. Each glyph is a set of SVG-style path strings. The lazy
 * aqDoodleTile parses them once and pairs every placement in aqDoodleItems with its parsed parts.
 * aqDrawDoodle repeats that placed list over a grid of 232dp cells, moving, rotating and scaling
 * each glyph about its own origin. chatWallpaper and aqDoodle prepare the brush, colour and tile
 * inside drawWithCache and reuse them on each draw pass.
 */
package com.pelnotix.staff.ui.theme

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.vector.PathParser
import kotlin.math.ceil

// ── Doodle tile ──────────────────────────────────────────────────────────────
// A fixed 232×232dp tile; items drawn relative to the tile origin and tiled
// across the screen. Glyph lines are drawn in the doodle colour.

private val aqDoodleGlyphs: Map<String, List<AqDoodlePart>> = mapOf(
    "b1" to listOf(AqDoodlePart("M-9-6h18a3 3 0 0 1 3 3v8a3 3 0 0 1-3 3h-9l-5 4v-4h-4a3 3 0 0 1-3-3v-8a3 3 0 0 1 3-3z")),
    "b2" to listOf(
        AqDoodlePart("M9-6h-18a3 3 0 0 0-3 3v8a3 3 0 0 0 3 3h9l5 4v-4h4a3 3 0 0 0 3-3v-8a3 3 0 0 0-3-3z"),
        AqDoodlePart("M-5 0h10M-5 4h6"),
    ),
    "star" to listOf(AqDoodlePart("M0-8l2.3 4.8 5.2.7-3.8 3.6.9 5.2L0 3.8l-4.6 2.5.9-5.2-3.8-3.6 5.2-.7z")),
    "sparkle" to listOf(AqDoodlePart("M0-8v16M-8 0h16M-5-5l10 10M5-5l-10 10")),
    "heart" to listOf(AqDoodlePart("M0 8s-8-4.7-8-10a4.5 4.5 0 0 1 8-2.6 4.5 4.5 0 0 1 8 2.6c0 5.3-8 10-8 10z")),
    "plane" to listOf(
        AqDoodlePart("M9-9-1.5 1.5"),
        AqDoodlePart("M9-9-2 9l-3.5-7.5L-9-2z"),
    ),
    "headset" to listOf(
        AqDoodlePart("M-8 2v-2a8 8 0 0 1 16 0v2"),
        AqDoodlePart("M-7.5,1h1a1.5,1.5 0 0 1 1.5,1.5v3a1.5,1.5 0 0 1 -1.5,1.5h-1a1.5,1.5 0 0 1 -1.5,-1.5v-3a1.5,1.5 0 0 1 1.5,-1.5z"),
        AqDoodlePart("M6.5,1h1a1.5,1.5 0 0 1 1.5,1.5v3a1.5,1.5 0 0 1 -1.5,1.5h-1a1.5,1.5 0 0 1 -1.5,-1.5v-3a1.5,1.5 0 0 1 1.5,-1.5z"),
        AqDoodlePart("M7 7a3 3 0 0 1-3 2h-2"),
    ),
    "at" to listOf(
        AqDoodlePart("M-3.5,0a3.5,3.5 0 1,0 7,0a3.5,3.5 0 1,0 -7,0"),
        AqDoodlePart("M3.5 0v1.5a2.5 2.5 0 0 0 5 0V0a8.5 8.5 0 1 0-3.3 6.7"),
    ),
    "check" to listOf(
        AqDoodlePart("M-8,0a8,8 0 1,0 16,0a8,8 0 1,0 -16,0"),
        AqDoodlePart("m-3.5.5 2.3 2.3L4-2"),
    ),
    "zap" to listOf(AqDoodlePart("M1-9-8 2h7l-1 7 9-11H0z")),
    "smile" to listOf(
        AqDoodlePart("M-8,0a8,8 0 1,0 16,0a8,8 0 1,0 -16,0"),
        AqDoodlePart("M-3.5 2.2a4.5 4.5 0 0 0 7 0"),
        AqDoodlePart("M-2.8-2.5h.01M2.8-2.5h.01", stroke = 2.2f),
    ),
    // A small filled round dot.
    "dot" to listOf(AqDoodlePart("M-1.1,0a1.1,1.1 0 1,0 2.2,0a1.1,1.1 0 1,0 -2.2,0", filled = true)),
)

// The doodles that make up one tile.
private val aqDoodleItems: List<AqDoodleItem> = listOf(
    AqDoodleItem(30f, 34f, -12f, 1.05f, "b1"),
    AqDoodleItem(118f, 22f, 8f, 0.8f, "star"),
    AqDoodleItem(196f, 48f, 15f, 1.0f, "headset"),
    AqDoodleItem(70f, 96f, 25f, 0.75f, "sparkle"),
    AqDoodleItem(150f, 104f, -10f, 0.9f, "heart"),
    AqDoodleItem(214f, 128f, -20f, 0.85f, "plane"),
    AqDoodleItem(26f, 156f, 10f, 0.9f, "at"),
    AqDoodleItem(104f, 170f, -6f, 1.0f, "b2"),
    AqDoodleItem(180f, 192f, 12f, 0.8f, "check"),
    AqDoodleItem(52f, 212f, -15f, 0.8f, "zap"),
    AqDoodleItem(136f, 222f, 5f, 0.7f, "star"),
    AqDoodleItem(226f, 206f, 0f, 0.5f, "sparkle"),
    // Scattered dots.
    AqDoodleItem(92f, 44f, 0f, 1f, "dot"),
    AqDoodleItem(176f, 86f, 0f, 1f, "dot"),
    AqDoodleItem(14f, 110f, 0f, 1f, "dot"),
    AqDoodleItem(206f, 170f, 0f, 1f, "dot"),
    AqDoodleItem(120f, 140f, 0f, 1f, "dot"),
    AqDoodleItem(60f, 184f, 0f, 1f, "dot"),
    // One smiley.
    AqDoodleItem(230f, 10f, 20f, 0.8f, "smile"),
)

/** Parses the glyph paths once per process; parts that fail to parse are skipped. */
val aqDoodleTile: List<AqDoodlePlaced> by lazy {
    // Parsed parts are keyed by glyph id, so items that share a glyph, such as the six "dot"
    // items, reuse the same Path objects.
    val glyph = HashMap<String, List<AqDoodleShape>>()
    for ((id, parts) in aqDoodleGlyphs) {
        // If every part of a glyph fails to parse, its entry holds an empty list, so its items
        // stay in the tile but draw nothing.
        glyph[id] = parts.mapNotNull { part ->
            try {
                AqDoodleShape(PathParser().parsePathString(part.d).toPath(), part.filled, part.stroke)
            } catch (_: Exception) {
                null // a degenerate path never breaks the wallpaper
            }
        }
    }
    // An item whose glyph id is missing from the map is dropped here rather than failing.
    aqDoodleItems.mapNotNull { item ->
        val parts = glyph[item.glyph] ?: return@mapNotNull null
        AqDoodlePlaced(item.x, item.y, item.rotation, item.scale, parts)
    }
}

/** Side of one square doodle tile, in dp. */
private const val AQ_DOODLE_CELL = 232f

/**
 * Paints the doodle tile across the receiver's bounds.
 * Parts are stroked with round caps and joins unless they are marked filled.
 */
fun DrawScope.aqDrawDoodle(color: Color, tile: List<AqDoodlePlaced>) {
    val w = size.width
    val h = size.height
    // With no area, for example before layout, there is nothing to cover.
    if (w <= 0f || h <= 0f) return
    // This is the tile side in pixels; at density 3, 232dp gives 696px.
    val cell = AQ_DOODLE_CELL * density
    // This counts the cells needed to cover the width; a 1080px width with 696px cells gives
    // ceil(1.55) = 2 columns.
    val cols = ceil(w / cell).toInt()
    val rows = ceil(h / cell).toInt()
    // Glyphs from the extra border cells and partly visible glyphs reach past the bounds, so
    // drawing is clipped to them.
    clipRect(0f, 0f, w, h, ClipOp.Intersect) {
        // Running from -1 adds one cell on each side. Glyphs placed near a tile edge, like the
        // smiley at x 230 whose outline crosses 232, then also appear at the left and top edges.
        // With rows = 2, rows -1, 0, 1 and 2 are drawn.
        for (row in -1..rows) {
            for (col in -1..cols) {
                val ox = col * cell
                val oy = row * cell
                for (placed in tile) {
                    val x = ox + placed.x * density
                    val y = oy + placed.y * density
                    // A glyph spans about 16 units from its centre at scale 1.
                    val reach = placed.scale * 16f * density
                    // This skips any glyph whose bounding square of half-side reach lies entirely
                    // outside the bounds. At scale 0.8 and density 3, reach is 38.4px, so a centre
                    // at x = -40 is skipped.
                    if (!(x + reach < 0f || y + reach < 0f || x - reach > w || y - reach > h)) {
                        translate(x, y) {
                            // After translate the origin is the glyph centre, so the rotation in
                            // degrees turns the glyph in place. Because scaling comes after it,
                            // the rotation is not distorted.
                            rotate(placed.rotation, Offset.Zero) {
                                // Path coordinates are centred on (0, 0). At scale 0.75 and
                                // density 3, one unit becomes 2.25px.
                                val glyphScale = placed.scale * density // 1 glyph unit ≈ 1dp at scale 1
                                scale(glyphScale, glyphScale, Offset.Zero) {
                                    for (shape in placed.parts) {
                                        if (shape.filled) {
                                            drawPath(shape.path, color)
                                        } else {
                                            // The stroke width is given in glyph units and is
                                            // scaled with the path. A stroke of 2.2 at scale 0.8
                                            // and density 3 draws about 5.3px wide.
                                            drawPath(shape.path, color, style = Stroke(width = shape.stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The full-bleed chat wallpaper: the active wallpaper style drawn as the
 * background of the whole chat screen.
 */
fun Modifier.chatWallpaper(): Modifier {
    // The brush is built inside drawWithCache(), not on every frame.
    return this
        .graphicsLayer { }
        .drawWithCache {
            // These values are read once when the cache is built, and the draw lambda below only
            // uses the captured results.
            val wallpaper = ThemeState.wallpaper
            val top = Aq.wallpaperTop
            val bottom = Aq.wallpaperBottom
            // "plain" fills with one colour. "gradient" starts from top moved toward accentSoft,
            // by 55% in dark mode and 70% otherwise. Every other value, "dots" included, uses the
            // plain top-to-bottom gradient.
            val brush: Brush = when (wallpaper) {
                "plain" -> SolidColor(Aq.wallpaper)
                "gradient" -> Brush.verticalGradient(
                    listOf(
                        lerp(top, Aq.accentSoft, if (Aq.isDark) 0.55f else 0.7f),
                        bottom,
                    ),
                )
                else -> Brush.verticalGradient(listOf(top, bottom))
            }
            // Only "dots" adds the doodle layer, over the default gradient from the else branch.
            val doodle = wallpaper == "dots"
            val doodleColor = Aq.doodle.copy(alpha = Aq.doodleOpacity)
            val tile = aqDoodleTile
            onDrawBehind {
                // The background is painted first so the doodle lands on top of it.
                drawRect(brush)
                if (doodle) aqDrawDoodle(doodleColor, tile)
            }
        }
}

/**
 * Draws the doodle tile behind the content in [color] at the given [alpha].
 */
fun Modifier.aqDoodle(color: Color, alpha: Float): Modifier = drawWithCache {
    // The given alpha replaces the colour's own alpha rather than multiplying it.
    val tinted = color.copy(alpha = alpha)
    val tile = aqDoodleTile
    // This draws behind the content, so the modified element's own content paints over the
    // pattern.
    onDrawBehind { aqDrawDoodle(tinted, tile) }
}

@Composable
fun AqDoodleWallpaper(modifier: Modifier = Modifier) {
    // fillMaxSize comes before the wallpaper, so the drawing covers all the space the Box is
    // given.
    Box(modifier.fillMaxSize().chatWallpaper())
}
