package com.pelnotix.staff.ui.thread

import java.io.File

/**
 * True when [dest] exists and is not empty.
 */
internal suspend fun threadFileReady(dest: File): Boolean = dest.exists() && dest.length() > 0
