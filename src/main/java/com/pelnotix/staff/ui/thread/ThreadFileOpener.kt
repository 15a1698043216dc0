/*
 * Resolves a message's attachment to a local file and hands it to a viewer, running the cache
 * check and download on the IO dispatcher. Failures end in a host notice instead of a thrown
 * error, except cancellation, which is rethrown.
 */
package com.pelnotix.staff.ui.thread

import android.content.Context
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.pelnotix.staff.App
import com.pelnotix.staff.data.Message
import com.pelnotix.staff.media.FileUtil
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Opens a thread file from the local cache, downloading it first when it is not
 * cached yet. Download progress is tracked in [progress] under the message id.
 * If no installed app can open the file, [openUrlNow] opens it in the browser.
 */
suspend fun openThreadFile(
    context: Context,
    chatKey: String,
    message: Message,
    name: String,
    progress: SnapshotStateMap<Long, Float>,
    app: App,
    host: ThreadHost,
    mime: String,
    openUrlNow: State<(String) -> Unit>,
    url: String,
) {
    try {
        val dest = FileUtil.cachedFile(context, chatKey, message.id, name)
        // A cached file that passes threadFileReady skips the download and never touches progress.
        val file = if (withContext(Dispatchers.IO) { threadFileReady(dest) }) dest else {
            progress[message.id] = 0f
            val token = app.store.token
            val result = withContext(Dispatchers.IO) {
                // A missing token is sent as an empty string, so the download is still attempted.
                threadFileDownload(app, url, token ?: "", dest, progress, message)
            }
            progress.remove(message.id)
            result.file ?: run {
                when (result.status) {
                    // These statuses are treated as an expired link, so the host refreshes the
                    // message before the next tap.
                    403, 404, 410 -> {
                        host.refreshMessage(message.id)
                        host.notice("The download link expired. Tap the file again.")
                    }
                    0 -> host.notice("Could not download. Check your connection.")
                    else -> host.notice("Could not download the file.")
                }
                return
            }
        }
        if (!FileUtil.open(context, file, mime)) {
            host.notice("No app on this phone opens this file. Opening it in the browser.")
            openUrlNow.value(FileUtil.absolute(url, app.api.root))
        }
    } catch (e: CancellationException) {
        // Clearing progress before rethrowing stops a cancelled download from leaving a stale
        // entry.
        progress.remove(message.id)
        throw e
    } catch (e: Exception) {
        progress.remove(message.id)
        host.notice("Could not open the file.")
    }
}
