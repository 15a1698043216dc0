/*
 * Prepares a document Uri through FileUtil, limited by the settings' allowed extensions and size.
 */
package com.pelnotix.staff.ui.thread

import android.net.Uri

import com.pelnotix.staff.data.Settings
import com.pelnotix.staff.media.FileUtil

/**
 * Size cap in bytes: 5 MB gives 5242880.
 */
internal suspend fun ThreadViewModel.prepareFile(uri: Uri, settings: Settings): FileUtil.PickResult = FileUtil.prepareDocument(
    context = app,
    uri = uri,
    allowedExts = settings.fileExts,
    maxBytes = settings.maxFileMb * 1024L * 1024L,
)
