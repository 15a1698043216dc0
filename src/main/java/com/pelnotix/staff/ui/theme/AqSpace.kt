/*
 * Sets the app's spacing scale in dp, from the small steps up to fixed layout heights and the
 * touch size.
 */
package com.pelnotix.staff.ui.theme

import androidx.compose.ui.unit.dp

/** Spacing scale. */
object AqSpace {
    val xxs = 2.dp
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 24.dp
    val xxl = 32.dp
    val xxxl = 40.dp
    val gutter = 16.dp
    val navBar = 62.dp
    val listBottomWithFab = 134.dp
    val touch = 48.dp
}
