/*
 * Describes one navigation entry; badge defaults to 0 and dot to false.
 */
package com.pelnotix.staff.ui.theme

import androidx.compose.ui.graphics.vector.ImageVector

class AqNavItem(val key: String, val label: String, val icon: ImageVector, val badge: Int = 0, val dot: Boolean = false)
