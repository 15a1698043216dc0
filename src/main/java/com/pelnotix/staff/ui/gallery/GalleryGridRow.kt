package com.pelnotix.staff.ui.gallery

/**
 * Header is nullable, so a row may carry no header; cells are integers.
 */
internal class GalleryGridRow(
    val key: String,
    val header: String?,
    val cells: List<Int>,
)
