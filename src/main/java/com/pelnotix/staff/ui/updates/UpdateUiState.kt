/*
 * Immutable snapshot of the update screen's check, download and dialog state; every default
 * describes an idle screen that has not checked yet.
 */
package com.pelnotix.staff.ui.updates

import com.pelnotix.staff.data.Release
import java.io.File

data class UpdateUiState(
    val checking: Boolean = false,
    val checkedOnce: Boolean = false,
    val release: Release? = null,
    val newer: Boolean = false,
    val error: String? = null,
    val downloading: Boolean = false,
    val progress: Float = 0f,
    val downloaded: File? = null,
    val needsPermission: Boolean = false,
    val dialogVisible: Boolean = false
)
