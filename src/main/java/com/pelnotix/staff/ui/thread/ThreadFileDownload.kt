package com.pelnotix.staff.ui.thread

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.pelnotix.staff.App
import com.pelnotix.staff.data.Message
import com.pelnotix.staff.media.FileUtil

import java.io.File

/**
 * Downloads [url] into [dest] via [FileUtil.download], recording the progress under the message id in [progress].
 */
internal suspend fun threadFileDownload(
    app: App,
    url: String,
    token: String,
    dest: File,
    progress: SnapshotStateMap<Long, Float>,
    message: Message,
): FileUtil.DownloadResult = FileUtil.download(
    app.api.client,
    url,
    app.api.root,
    token,
    dest,
) { f -> progress[message.id] = f }
