/*
 * Describes one segment by key and label, with an icon that defaults to null.
 */
package com.pelnotix.staff.ui.theme

import androidx.compose.ui.graphics.vector.ImageVector

class AqSegment(val key: String, val label: String, val icon: ImageVector? = null)
