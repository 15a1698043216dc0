/*
 * Prepares a picked document under the file-extension and size limits from settings.
 */
package com.pelnotix.staff.ui.thread

import android.net.Uri
import com.pelnotix.staff.data.Settings
import com.pelnotix.staff.media.FileUtil

class PickDocumentTask(
    private val model: GroupThreadViewModel,
    private val uri: Uri,
    private val settings: Settings
) {
    /**
     * The limit is turned from megabytes into bytes in Long arithmetic, so 10 gives 10485760.
     */
    suspend fun run(): FileUtil.PickResult =
        FileUtil.prepareDocument(model.app, uri, settings.fileExts, settings.maxFileMb * 1024L * 1024L)
}
