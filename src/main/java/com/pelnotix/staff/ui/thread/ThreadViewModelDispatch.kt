package com.pelnotix.staff.ui.thread

import com.pelnotix.staff.data.ApiException
import com.pelnotix.staff.data.ChatPrivateException
import com.pelnotix.staff.data.Message
import com.pelnotix.staff.data.sendFile
import com.pelnotix.staff.media.Sounds
import com.pelnotix.staff.media.VoiceWaves

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update

/**
 * Sends one local row. A network error (status 0) leaves it `queued` and
 * schedules a retry; any other server error marks it `failed`, and a
 * 403/422/413 also shows the server's message.
 *
 * An image/document/voice row sends its stored local file. A row whose file
 * is missing is marked `failed`.
 */
internal suspend fun ThreadViewModel.dispatch(local: Message, uid: String) {
    // The missing-path checks throw inside this try, so they land in the generic catch below; only
    // cancellation escapes.
    try {
        val api = app.api
        val sent = when (local.type) {
            "text" ->
                api.sendText(conversationId, uid, local.body ?: "", local.replyTo?.id)
            "file" -> {
                // A document keeps its body through a resend.
                val path = local.localPath ?: throw IllegalStateException("File missing")
                // Falls back to a generic binary MIME type and the path's own file name when none
                // was stored.
                api.sendFile(
                    conversationId, uid, File(path),
                    local.media?.mime ?: "application/octet-stream",
                    local.localFileName ?: File(path).name, local.body, local.replyTo?.id,
                )
            }
            else -> {
                // The caption body is sent along too.
                val path = local.localPath ?: throw IllegalStateException("File missing")
                // Image rows go as JPEG; every other media type, voice included, goes as MP4
                // audio.
                val mime = if (local.type == "image") "image/jpeg" else "audio/mp4"
                api.sendMedia(
                    conversationId, uid, local.type, File(path),
                    mime, local.media?.durationMs, local.body, local.replyTo?.id,
                )
            }
        }
        // A successful send also marks the connection online and links the local uid to the
        // returned server id.
        online(true)
        VoiceWaves.link(uid, sent.id)
        merge(sent)
        Sounds.playEvent(app, app.store, 0)
    } catch (e: CancellationException) {
        throw e // cancellation is control flow, not a message failure
    } catch (e: ChatPrivateException) {
        goPrivate(e.message)
    } catch (e: ApiException) {
        // Status 0 means no server response, so the row stays queued for a retry instead of
        // failing.
        if (e.status == 0) {
            _state.update { it.copy(messages = threadLocalStatus(it.messages, uid, "queued")) }
            online(false)
            scheduleQueue()
        } else {
            _state.update { it.copy(messages = threadLocalStatus(it.messages, uid, "failed")) }
            // Only these statuses surface the server's text; other server errors just mark the row
            // failed.
            if (e.status == 403 || e.status == 422 || e.status == 413) {
                notice(e.message ?: "Message not sent.")
            }
        }
    } catch (e: Exception) {
        // Any other failure (e.g. a missing file) marks this row failed.
        _state.update { it.copy(messages = threadLocalStatus(it.messages, uid, "failed")) }
    }
}
