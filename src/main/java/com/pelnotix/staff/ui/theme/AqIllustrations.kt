/*
 * Defines flat vector scenes as ordered lists of SVG path strings tagged with colour roles, then
 * draws them on a Compose Canvas in the current palette. aqIlloParsed turns the parts from
 * aqIlloParts into Compose paths once per illustration and keeps them in aqIlloCache, while
 * aqIlloColor resolves roles to palette colours on every call to AqIllustrationImage.
 * AqIllustrationImage fits the 200 by 150 design box into the requested size, centred, and paints
 * each part in list order, fill before stroke. Drawing transforms are applied around the part loop
 * and undone afterwards, so the canvas is left as it was found.
 */
package com.pelnotix.staff.ui.theme

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.graphics.vector.toPath
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Brand illustration system. Flat-geometric 200x150 vector scenes with round strokes,
 * all colour from a role enum so they re-tint with the active palette.
 * [AqIllustrationImage] draws them.
 */

private val aqIlloCache = HashMap<AqIllustration, List<AqIlloParsed>>()

/**
 * Returns one scene's parts in 200 by 150 design coordinates. List order is paint order, so later
 * parts cover earlier ones. Every scene opens with the same ellipse path, centred at (100, 82)
 * with radii 78 and 54, filled with the Blob role as a backdrop. Positional arguments run path
 * data, fill, stroke, width, dash. Parts that name only stroke are drawn as outlines with no fill.
 */
@Suppress("LongMethod")
private fun aqIlloParts(which: AqIllustration): List<AqIlloPart> = when (which) {
    AqIllustration.EmptyChats -> listOf(
        AqIlloPart("M22,82a78,54 0 1,0 156,0a78,54 0 1,0 -156,0", AqIlloRole.Blob),
        AqIlloPart(
            "M52 44h78a12 12 0 0 1 12 12v34a12 12 0 0 1-12 12H88l-22 16v-16H52a12 12 0 0 1-12-12V56a12 12 0 0 1 12-12z",
            AqIlloRole.Surface, AqIlloRole.Line, 1.75f
        ),
        AqIlloPart("M68 66h52M68 80h30", stroke = AqIlloRole.Border, width = 5f),
        AqIlloPart("M150 30v10M145 35h10", stroke = AqIlloRole.Accent, width = 1.75f),
        AqIlloPart("M166 50v6M163 53h6", stroke = AqIlloRole.Accent, width = 1.75f),
        AqIlloPart("M147,72a3,3 0 1,0 6,0a3,3 0 1,0 -6,0", AqIlloRole.Accent, null, 1.75f),
    )
    // The Accent-filled circle gets a width-3 Surface outline, which separates it from the arc it
    // overlaps near (142, 108). The plus sign drawn over it uses OnAccent so it contrasts with the
    // accent fill.
    AqIllustration.EmptyGroups -> listOf(
        AqIlloPart("M22,82a78,54 0 1,0 156,0a78,54 0 1,0 -156,0", AqIlloRole.Blob),
        AqIlloPart("M60,66a18,18 0 1,0 36,0a18,18 0 1,0 -36,0", AqIlloRole.Surface, AqIlloRole.Line, 1.75f),
        AqIlloPart("M48 112a30 30 0 0 1 60 0", AqIlloRole.Surface, AqIlloRole.Line, 1.75f),
        AqIlloPart("M104,62a14,14 0 1,0 28,0a14,14 0 1,0 -28,0", AqIlloRole.Surface, AqIlloRole.Line, 1.75f),
        AqIlloPart("M118 84a24 24 0 0 1 24 24", stroke = AqIlloRole.Line, width = 1.75f),
        AqIlloPart("M130,100a16,16 0 1,0 32,0a16,16 0 1,0 -32,0", AqIlloRole.Accent, AqIlloRole.Surface, 3f),
        AqIlloPart("M146 92v16M138 100h16", stroke = AqIlloRole.OnAccent, width = 2.2f),
    )
    // The speech bubble passes a dash array of 5 and 5, so its outline alternates 5-unit dashes
    // and 5-unit gaps in design units. These scale with the canvas like every other length here.
    AqIllustration.EmptySearch -> listOf(
        AqIlloPart("M22,82a78,54 0 1,0 156,0a78,54 0 1,0 -156,0", AqIlloRole.Blob),
        AqIlloPart(
            "M44 46h66a10 10 0 0 1 10 10v26a10 10 0 0 1-10 10H78l-16 12v-12H44a10 10 0 0 1-10-10V56a10 10 0 0 1 10-10z",
            AqIlloRole.Surface, AqIlloRole.Line, 1.75f, floatArrayOf(5f, 5f)
        ),
        AqIlloPart("M108,86a22,22 0 1,0 44,0a22,22 0 1,0 -44,0", AqIlloRole.Surface, AqIlloRole.Accent, 2.2f),
        AqIlloPart("m146 102 18 18", stroke = AqIlloRole.Accent, width = 3f),
        AqIlloPart("M122 86h16", stroke = AqIlloRole.Border, width = 4f),
    )
    // The two small stars have no fill role and dashed 3 and 3 outlines. The centre star is filled
    // with Surface under an Accent outline.
    AqIllustration.EmptyReviews -> listOf(
        AqIlloPart("M22,82a78,54 0 1,0 156,0a78,54 0 1,0 -156,0", AqIlloRole.Blob),
        AqIlloPart("m100 44 11 22 24 3.5-17.5 17 4 24L100 99l-21.5 11.5 4-24L65 69.5l24-3.5z", AqIlloRole.Surface, AqIlloRole.Accent, 2.2f),
        AqIlloPart("m52 40 3.5 7 7.5 1-5.5 5.5 1.5 7.5L52 57l-7 4 1.5-7.5L41 48l7.5-1z", stroke = AqIlloRole.Line, width = 1.75f, dash = floatArrayOf(3f, 3f)),
        AqIlloPart("m150 96 3.5 7 7.5 1-5.5 5.5 1.5 7.5-7-4-7 4 1.5-7.5-5.5-5.5 7.5-1z", stroke = AqIlloRole.Line, width = 1.75f, dash = floatArrayOf(3f, 3f)),
    )
    AqIllustration.EmptyReports -> listOf(
        AqIlloPart("M22,82a78,54 0 1,0 156,0a78,54 0 1,0 -156,0", AqIlloRole.Blob),
        AqIlloPart("M100 34 62 48v26c0 22 16 40 38 48 22-8 38-26 38-48V48z", AqIlloRole.Surface, AqIlloRole.Line, 1.75f),
        AqIlloPart("m84 82 11 11 22-24", stroke = AqIlloRole.Accent, width = 3f),
        AqIlloPart("M150 44v8M146 48h8", stroke = AqIlloRole.Accent, width = 1.75f),
    )
    // The Danger diagonal is listed after the cloud, so it is painted across the cloud rather than
    // hidden beneath it.
    AqIllustration.Offline -> listOf(
        AqIlloPart("M22,82a78,54 0 1,0 156,0a78,54 0 1,0 -156,0", AqIlloRole.Blob),
        AqIlloPart("M66 108h70a22 22 0 0 0 2-44 30 30 0 0 0-58-6 20 20 0 0 0-14 50z", AqIlloRole.Surface, AqIlloRole.Line, 1.75f),
        AqIlloPart("m48 36 104 92", stroke = AqIlloRole.Danger, width = 2.5f),
        AqIlloPart("M86 124a20 20 0 0 1 28 0M76 134a34 34 0 0 1 48 0", stroke = AqIlloRole.Line, width = 1.75f, dash = floatArrayOf(4f, 4f)),
    )
    AqIllustration.EmptyStarred -> listOf(
        AqIlloPart("M22,82a78,54 0 1,0 156,0a78,54 0 1,0 -156,0", AqIlloRole.Blob),
        AqIlloPart("M48 46h74a12 12 0 0 1 12 12v30a12 12 0 0 1-12 12H84l-20 14v-14H48a12 12 0 0 1-12-12V58a12 12 0 0 1 12-12z", AqIlloRole.Surface, AqIlloRole.Line, 1.75f),
        AqIlloPart("M60 66h46M60 80h28", stroke = AqIlloRole.Border, width = 5f),
        AqIlloPart("M142,74.75 l6.5,13.5 14.75,2 -10.75,10.25 2.75,14.75 L142,108.25 l-13.25,7 2.75,-14.75 -10.75,-10.25 14.75,-2 Z", AqIlloRole.Accent, AqIlloRole.Surface, 3f),
        AqIlloPart("M160 36v8M156 40h8", stroke = AqIlloRole.Accent, width = 1.75f),
        AqIlloPart("M174 58v6M171 61h6", stroke = AqIlloRole.Accent, width = 1.75f),
    )
    // Subpaths such as h.01 are almost zero length. With the round cap each renders as a dot
    // roughly as wide as the 2.6 stroke, giving three dots on the accent bubble.
    AqIllustration.PrivacyGroup -> listOf(
        AqIlloPart("M22,82a78,54 0 1,0 156,0a78,54 0 1,0 -156,0", AqIlloRole.Blob),
        AqIlloPart("M112,60a14,14 0 1,0 28,0a14,14 0 1,0 -28,0", AqIlloRole.Surface, AqIlloRole.Line, 1.75f),
        AqIlloPart("M102 110a24 24 0 0 1 48 0", AqIlloRole.Surface, AqIlloRole.Line, 1.75f),
        AqIlloPart("M67,64a17,17 0 1,0 34,0a17,17 0 1,0 -34,0", AqIlloRole.Surface, AqIlloRole.Line, 1.75f),
        AqIlloPart("M54 112a30 30 0 0 1 60 0", AqIlloRole.Surface, AqIlloRole.Line, 1.75f),
        AqIlloPart("M146 28h24a6 6 0 0 1 6 6v10a6 6 0 0 1-6 6h-14l-8 6v-6h-2a6 6 0 0 1-6-6V34a6 6 0 0 1 6-6z", AqIlloRole.Accent, width = 1.75f),
        AqIlloPart("M154 39h.01M158 39h.01M162 39h.01", stroke = AqIlloRole.OnAccent, width = 2.6f),
    )
    // Same layout as PrivacyGroup, except that the rear figure's head and body use 3 and 3 dashes.
    // The accent badge carries an OnAccent glyph built from four separate width-2 strokes.
    AqIllustration.PrivacyPrivate -> listOf(
        AqIlloPart("M22,82a78,54 0 1,0 156,0a78,54 0 1,0 -156,0", AqIlloRole.Blob),
        AqIlloPart("M106,60a14,14 0 1,0 28,0a14,14 0 1,0 -28,0", AqIlloRole.Surface, AqIlloRole.Line, 1.75f, floatArrayOf(3f, 3f)),
        AqIlloPart("M96 110a24 24 0 0 1 48 0", AqIlloRole.Surface, AqIlloRole.Line, 1.75f, floatArrayOf(3f, 3f)),
        AqIlloPart("M63,64a17,17 0 1,0 34,0a17,17 0 1,0 -34,0", AqIlloRole.Surface, AqIlloRole.Line, 1.75f),
        AqIlloPart("M50 112a30 30 0 0 1 60 0", AqIlloRole.Surface, AqIlloRole.Line, 1.75f),
        AqIlloPart("M130,98a18,18 0 1,0 36,0a18,18 0 1,0 -36,0", AqIlloRole.Accent, AqIlloRole.Surface, 3f),
        AqIlloPart("M146.425,91.49 A10.29,10.29 0 0,1 148,91.175 c6.3,0 9.975,6.825 9.975,6.825 a16.8,16.8 0 0,1 -2.94,3.78", stroke = AqIlloRole.OnAccent, width = 2f),
        AqIlloPart("M142.12,92.645 A16.59,16.59 0 0,0 138.025,98 s3.675,6.825 9.975,6.825 a9.87,9.87 0 0,0 4.41,-1.05", stroke = AqIlloRole.OnAccent, width = 2f),
        AqIlloPart("M145.795,95.9 a2.94,2.94 0 0,0 4.2,4.2", stroke = AqIlloRole.OnAccent, width = 2f),
        AqIlloPart("M138.55,88.55 l18.9,18.9", stroke = AqIlloRole.OnAccent, width = 2f),
    )
    AqIllustration.PrivacyChannel -> listOf(
        AqIlloPart("M22,82a78,54 0 1,0 156,0a78,54 0 1,0 -156,0", AqIlloRole.Blob),
        AqIlloPart("M56.8,72 v16.8 a4.2,4.2 0 0,0 4.2,4.2 h12.6 l25.2,16.8 V51 L73.6,67.8 H61 a4.2,4.2 0 0,0 -4.2,4.2 Z", AqIlloRole.Surface, AqIlloRole.Line, 1.75f),
        AqIlloPart("M71.5,93 77.8,114", stroke = AqIlloRole.Line, width = 1.75f),
        AqIlloPart("M113.5,69.9 a14.7,14.7 0 0,1 0,21", stroke = AqIlloRole.Accent, width = 2.2f),
        AqIlloPart("M121.9,59.4 a29.4,29.4 0 0,1 0,42", stroke = AqIlloRole.Accent, width = 2.2f),
        AqIlloPart("M144,116a6,6 0 1,0 12,0a6,6 0 1,0 -12,0", AqIlloRole.Surface, AqIlloRole.Line, 1.75f),
        AqIlloPart("M160,116a6,6 0 1,0 12,0a6,6 0 1,0 -12,0", AqIlloRole.Surface, AqIlloRole.Line, 1.75f),
        AqIlloPart("M128,116a6,6 0 1,0 12,0a6,6 0 1,0 -12,0", AqIlloRole.Surface, AqIlloRole.Line, 1.75f),
    )
    AqIllustration.Onboarding1 -> listOf(
        AqIlloPart("M22,82a78,54 0 1,0 156,0a78,54 0 1,0 -156,0", AqIlloRole.Blob),
        AqIlloPart("M72,38h84a10,10 0 0 1 10,10v14a10,10 0 0 1 -10,10h-84a10,10 0 0 1 -10,-10v-14a10,10 0 0 1 10,-10z", AqIlloRole.Surface, AqIlloRole.Line, 1.75f),
        AqIlloPart("M70,55a9,9 0 1,0 18,0a9,9 0 1,0 -18,0", AqIlloRole.Blob, AqIlloRole.Line, 1.75f),
        AqIlloPart("M96 50h48", stroke = AqIlloRole.Border, width = 5f),
        AqIlloPart("M96 61h30", stroke = AqIlloRole.Border, width = 4f),
        AqIlloPart("M49,82h94a11,11 0 0 1 11,11v16a11,11 0 0 1 -11,11h-94a11,11 0 0 1 -11,-11v-16a11,11 0 0 1 11,-11z", AqIlloRole.Surface, AqIlloRole.Line, 1.75f),
        AqIlloPart("M47,101a10,10 0 1,0 20,0a10,10 0 1,0 -20,0", AqIlloRole.Blob, AqIlloRole.Line, 1.75f),
        AqIlloPart("M76 94h50", stroke = AqIlloRole.Border, width = 5f),
        AqIlloPart("M76 106h32", stroke = AqIlloRole.Border, width = 4f),
        AqIlloPart("M132,101a8,8 0 1,0 16,0a8,8 0 1,0 -16,0", AqIlloRole.Accent, width = 1.75f),
        AqIlloPart("M172 30v8M168 34h8", stroke = AqIlloRole.Accent, width = 1.75f),
    )
    AqIllustration.Onboarding2 -> listOf(
        AqIlloPart("M22,82a78,54 0 1,0 156,0a78,54 0 1,0 -156,0", AqIlloRole.Blob),
        AqIlloPart("M61,64a17,17 0 1,0 34,0a17,17 0 1,0 -34,0", AqIlloRole.Surface, AqIlloRole.Line, 1.75f),
        AqIlloPart("M48 112a30 30 0 0 1 60 0", AqIlloRole.Surface, AqIlloRole.Line, 1.75f),
        AqIlloPart("M99,60a13,13 0 1,0 26,0a13,13 0 1,0 -26,0", AqIlloRole.Surface, AqIlloRole.Line, 1.75f),
        AqIlloPart("M141.28,62 120,69.84 v14.56 c0,12.32 8.96,22.4 21.28,26.88 12.32,-4.48 21.28,-14.56 21.28,-26.88 V69.84 z", AqIlloRole.Accent, AqIlloRole.Surface, 3f),
        AqIlloPart("M132.32,88.88 l6.16,6.16 12.32,-13.44", stroke = AqIlloRole.OnAccent, width = 2.4f),
    )
    AqIllustration.Onboarding3 -> listOf(
        AqIlloPart("M22,82a78,54 0 1,0 156,0a78,54 0 1,0 -156,0", AqIlloRole.Blob),
        AqIlloPart("M84,28h32a12,12 0 0 1 12,12v76a12,12 0 0 1 -12,12h-32a12,12 0 0 1 -12,-12v-76a12,12 0 0 1 12,-12z", AqIlloRole.Surface, AqIlloRole.Line, 1.75f),
        AqIlloPart("M92 38h16", stroke = AqIlloRole.Border, width = 4f),
        AqIlloPart("M86 62h28M86 74h20", stroke = AqIlloRole.Border, width = 5f),
        AqIlloPart("M111,104a17,17 0 1,0 34,0a17,17 0 1,0 -34,0", AqIlloRole.Accent, AqIlloRole.Surface, 3f),
        AqIlloPart("m120.5 104 5 5 9.5-10", stroke = AqIlloRole.OnAccent, width = 2.4f),
        AqIlloPart("M54 44v8M50 48h8", stroke = AqIlloRole.Accent, width = 1.75f),
        AqIlloPart("M150 40v6M147 43h6", stroke = AqIlloRole.Accent, width = 1.75f),
    )
    // The last part holds two arcs in one path string. Each M command starts a new subpath, so
    // both arcs share one colour and width.
    AqIllustration.Onboarding4 -> listOf(
        AqIlloPart("M22,82a78,54 0 1,0 156,0a78,54 0 1,0 -156,0", AqIlloRole.Blob),
        AqIlloPart("M73.4,63.6 a26.4,26.4 0 0,1 52.8,0 v15.4 l6.6,11 h-66 L73.4,79 Z", AqIlloRole.Surface, AqIlloRole.Line, 1.75f),
        AqIlloPart("M91,107.6 a8.8,8.8 0 0,0 17.6,0", stroke = AqIlloRole.Line, width = 1.75f),
        AqIlloPart("M130,46a10,10 0 1,0 20,0a10,10 0 1,0 -20,0", AqIlloRole.Accent, AqIlloRole.Surface, 3f),
        AqIlloPart("M40 70a30 30 0 0 1 8-20M160 70a30 30 0 0 0-8-20", stroke = AqIlloRole.Accent, width = 2.2f),
    )
}

/**
 * Returns the parsed parts for a scene, building and caching them on first use. A part whose path
 * string throws while parsing is dropped by mapNotNull, so the scene draws with the remaining
 * parts. That shortened list is what gets cached, so the parse is not retried.
 */
private fun aqIlloParsed(which: AqIllustration): List<AqIlloParsed> {
    // A cache hit returns the same list instance on every call. Nothing in this code removes
    // entries.
    aqIlloCache[which]?.let { return it }
    // A new PathParser is created for each part, so no parser state carries over from one path
    // string to the next.
    val out = aqIlloParts(which).mapNotNull { part ->
        try {
            AqIlloParsed(
                path = PathParser().parsePathString(part.d).toPath(),
                fill = part.fill,
                stroke = part.stroke,
                width = part.width,
                dash = part.dash,
            )
        } catch (_: Exception) {
            // Any Exception from parsing or path conversion is swallowed here rather than reaching
            // the composable.
            null
        }
    }
    // Only colour roles are stored alongside the paths, not colours, so cached entries stay valid
    // when the palette changes.
    aqIlloCache[which] = out
    return out
}

/**
 * Maps each role to a palette token read at the moment of the call, so the result reflects
 * whichever palette is active then.
 */
private fun aqIlloColor(role: AqIlloRole): Color = when (role) {
    AqIlloRole.Blob -> Aq.accentSoft
    AqIlloRole.Surface -> Aq.surface
    AqIlloRole.Line -> Aq.textMuted
    AqIlloRole.Accent -> Aq.accent
    AqIlloRole.OnAccent -> Aq.onAccent
    // In dark mode Border takes surfaceRaised instead of border.
    AqIlloRole.Border -> if (Aq.isDark) Aq.surfaceRaised else Aq.border
    AqIlloRole.Danger -> Aq.danger
}

/**
 * Draws a brand illustration. Reads the [Aq] palette tokens directly (not CompositionLocals).
 * Illustrations are decorative (empty states, onboarding); pass
 * [contentDescription] to expose one to accessibility.
 */
@Composable
fun AqIllustrationImage(
    illustration: AqIllustration,
    modifier: Modifier = Modifier,
    width: Dp = 200.dp,
    height: Dp = 150.dp,
    contentDescription: String? = null,
) {
    // Paths come from the cache, but colours are resolved fresh below on each composition, so a
    // cached scene still re-tints.
    val parsed = aqIlloParsed(illustration)
    // Built from every role entry, so each lookup during drawing finds a colour. The Transparent
    // fallback below only satisfies the nullable map type.
    val colors = AqIlloRole.entries.associateWith { aqIlloColor(it) }
    // With a null description no semantics modifier is added, so the Canvas contributes no
    // description.
    val a11y = if (contentDescription != null) {
        // mergeDescendants = false so the description replaces the vector (which has no
        // meaningful node).
        Modifier.semantics(mergeDescendants = false) { this.contentDescription = contentDescription }
    } else Modifier
    Canvas(modifier = modifier.size(width, height).then(a11y)) {
        // Uniform fit: the smaller axis ratio wins so the scene is never stretched. For a 300 by
        // 150 canvas, scale = min(1.5, 1.0) = 1.0, tx = (300 - 200) / 2 = 50 and ty = 0, so the
        // scene is centred horizontally with 50 pixels free on each side.
        val scale = minOf(size.width / 200f, size.height / 150f)
        val tx = (size.width - 200f * scale) / 2f
        val ty = (size.height - 150f * scale) / 2f
        // Scope every transform change so the shared DrawScope is left untranslated after this runs.
        drawContext.transform.translate(left = tx, top = ty)
        // The translate is applied before canvas.save, so restore would not undo it. The outer
        // finally reverses it by hand with the negated offsets.
        try {
            // The size is captured before scaling and written back after restore, so later drawing
            // in this scope sees the original size.
            val savedSize = drawContext.size
            drawContext.canvas.save()
            try {
                // Scaling about the origin after the translate maps design point (0, 0) to (tx,
                // ty). Stroke widths and dash lengths scale too, so a width of 1.75 at scale 2
                // draws 3.5 pixels wide.
                drawContext.transform.scale(scaleX = scale, scaleY = scale, pivot = Offset.Zero)
                for (part in parsed) {
                    // Fill is drawn first so that the stroke, which is centred on the path edge,
                    // paints over the fill boundary.
                    part.fill?.let { drawPath(part.path, color = colors[it] ?: Color.Transparent) }
                    part.stroke?.let { role ->
                        val effect = part.dash?.let { PathEffect.dashPathEffect(it, 0f) }
                        drawPath(
                            part.path,
                            color = colors[role] ?: Color.Transparent,
                            style = Stroke(
                                width = part.width,
                                cap = StrokeCap.Round,
                                join = StrokeJoin.Round,
                                pathEffect = effect,
                            ),
                        )
                    }
                }
            } finally {
                drawContext.canvas.restore()
                drawContext.size = savedSize
            }
        } finally {
            // Runs even if drawing throws, undoing the translate applied before the outer try.
            drawContext.transform.translate(left = -tx, top = -ty)
        }
    }
}
