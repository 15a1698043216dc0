package com.pelnotix.staff.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Hoisted Composable function values used by the shared components.
 */
internal val aqNoActions: @Composable RowScope.() -> Unit = { }

/**
 * Padding comes before width and height, so the 10dp and 6dp sit outside the pill: it takes 10 + 4
 * + 6 = 20dp of height while drawing only 4dp.
 */
internal val AqSheetDragHandle: @Composable () -> Unit = {
    // Drag handle pill, 40x4dp with 10dp above and 6dp below.
    Box(
        modifier = Modifier
            .padding(top = 10.dp, bottom = 6.dp)
            .width(40.dp)
            .height(4.dp)
            .background(Aq.border, AqShapes.pill),
    )
}
