package com.pelnotix.staff.media

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File
import java.util.UUID

/** Records a voice note to a temp .m4a file using the platform MediaRecorder. */
class VoiceRecorder(private val ctx: Context) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L
    private var pausedAt = 0L      // epoch of current pause (0 = not paused)
    private var pausedTotal = 0L   // accumulated paused time

    val isRecording: Boolean get() = recorder != null
    val isPaused: Boolean get() = recorder != null && pausedAt > 0L

    /** Elapsed recording time in ms, excluding paused intervals. */
    fun elapsedMs(): Long {
        if (recorder == null) return 0L
        // While paused, the clock is frozen at the pause instant. Example: start at 0, paused
        // 3000–5000, now 8000 gives 6000.
        val now = if (pausedAt > 0L) pausedAt else System.currentTimeMillis()
        return (now - startedAt - pausedTotal).coerceAtLeast(0)
    }

    /** Instantaneous mic loudness, normalized to 0f..1f (0 when paused). */
    fun level(): Float {
        val r = recorder ?: return 0f
        if (pausedAt > 0L) return 0f
        // maxAmplitude is the peak since the last call. 16384 maps to about 0.5.
        return try {
            (r.maxAmplitude / 32767f).coerceIn(0f, 1f)
        } catch (_: Exception) {
            0f
        }
    }

    /** Starts recording. Returns true if the recorder actually started. */
    fun start(): Boolean {
        // An existing recording is reused rather than started twice.
        if (recorder != null) return true
        val dir = File(ctx.cacheDir, "voice").apply { mkdirs() }
        val f = File(dir, "voice-${UUID.randomUUID().toString().take(8)}.m4a")
        val mr = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(ctx) else @Suppress("DEPRECATION") MediaRecorder()
        try {
            // MediaRecorder needs source, format, encoder and output set in this order before
            // prepare().
            mr.setAudioSource(MediaRecorder.AudioSource.MIC)
            mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mr.setAudioChannels(1)
            mr.setAudioSamplingRate(44100)
            mr.setAudioEncodingBitRate(64000)
            mr.setOutputFile(f.absolutePath)
            mr.prepare()
            mr.start()
            // Fields are set only after start() succeeds, so a failure leaves everything idle.
            recorder = mr
            file = f
            startedAt = System.currentTimeMillis()
            pausedAt = 0L
            pausedTotal = 0L
            return true
        } catch (e: Exception) {
            runCatching { mr.release() }
            f.delete()
            recorder = null
            file = null
            return false
        }
    }

    /** Pauses an in-progress recording. Returns true if it paused. */
    fun pause(): Boolean {
        val r = recorder ?: return false
        if (pausedAt > 0L) return true
        return try {
            r.pause()
            pausedAt = System.currentTimeMillis()
            true
        } catch (_: Exception) {
            false
        }
    }

    /** Resumes a paused recording. Returns true if it resumed. */
    fun resume(): Boolean {
        val r = recorder ?: return false
        if (pausedAt <= 0L) return true
        return try {
            r.resume()
            pausedTotal += System.currentTimeMillis() - pausedAt
            pausedAt = 0L
            true
        } catch (_: Exception) {
            false
        }
    }

    /** Stops and returns the recorded file + duration, or null if nothing usable was captured. */
    fun stop(): Result? {
        val mr = recorder ?: return null
        val f = file
        // Read before clearing the recorder, because elapsedMs() returns 0 once it is null.
        val dur = elapsedMs()
        recorder = null
        file = null
        pausedAt = 0L
        pausedTotal = 0L
        return try {
            mr.stop()
            mr.release()
            // Recordings under 800 ms are discarded and their file deleted.
            if (f != null && f.exists() && dur >= 800) Result(f, dur) else { f?.delete(); null }
        } catch (_: Exception) {
            runCatching { mr.release() }
            f?.delete()
            null
        }
    }

    fun cancel() {
        val mr = recorder ?: return
        val f = file
        recorder = null
        file = null
        pausedAt = 0L
        pausedTotal = 0L
        // stop() can throw on a near-empty recording. The file is deleted anyway.
        runCatching { mr.stop() }
        runCatching { mr.release() }
        f?.delete()
    }

    class Result(val file: File, val durationMs: Long)
}
