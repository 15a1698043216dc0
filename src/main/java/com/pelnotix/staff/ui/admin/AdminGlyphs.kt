/*
 * Builds three outline icons from SVG path strings as Compose ImageVectors on a 24 by 24 viewport.
 * Each property is built once, on first access, through icon, which forwards its vararg paths to
 * build.
 */
package com.pelnotix.staff.ui.admin

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

// Stroked 24x24 glyphs for the admin screens, built from SVG path data.
object AdminGlyphs {
    /**
     * Each string becomes its own stroked path, so the outline and the four floor lines are
     * separate strokes.
     */
    val building: ImageVector by lazy { icon("AdminBuilding", "M6 22V4a2 2 0 0 1 2-2h8a2 2 0 0 1 2 2v18Z",
        "M6 12H4a2 2 0 0 0-2 2v6a2 2 0 0 0 2 2h2", "M18 9h2a2 2 0 0 1 2 2v9a2 2 0 0 1-2 2h-2",
        "M10 6h4", "M10 10h4", "M10 14h4", "M10 18h4") }
    val power: ImageVector by lazy { icon("AdminPower", "M12 2v10", "M18.4 6.6a9 9 0 1 1-12.77.04") }
    val grid: ImageVector by lazy { icon("AdminGrid", "M4 4h6v6H4Z", "M14 4h6v6h-6Z", "M4 14h6v6H4Z", "M14 14h6v6h-6Z") }

    private fun build(name: String, paths: Array<out String>): ImageVector {
        val builder = ImageVector.Builder(name = name, defaultWidth = 24.dp, defaultHeight = 24.dp,
            viewportWidth = 24f, viewportHeight = 24f, autoMirror = false)
        for (p in paths) {
            try {
                // Paths are unfilled, with round caps and joins at width 1.75; a string that fails
                // to parse is skipped, so the icon keeps the paths that did parse.
                builder.addPath(pathData = PathParser().parsePathString(p).toNodes(), fill = null,
                    stroke = SolidColor(Color.Black), strokeLineWidth = 1.75f,
                    strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round)
            } catch (_: Exception) { /* draw what parsed */ }
        }
        return builder.build()
    }
    private fun icon(name: String, vararg paths: String): ImageVector = build(name, paths)
}
