/*
 * Plays one voice message at a time through a single MediaPlayer. toggle either pauses or resumes
 * the current message, or hands off to play, which releases any previous player, prepares the URL
 * asynchronously and seeks to a remembered offset once prepared. Every change publishes a new
 * immutable PlayState copy through the StateFlow. Resume offsets live in the saved map: pause,
 * seek and stop write to it, and completion clears the entry. A main-looper handler refreshes the
 * position every 120 ms while audio plays.
 */
package com.pelnotix.staff.media

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Single shared playback engine so only ONE voice message plays at a time.
 * Playback position is remembered in memory per message id so a paused
 * message resumes where it left off.
 */
class VoicePlayer(private val ctx: Context) {

    /**
     * Only this class writes the mutable flow; callers see the read-only state.
     */
    private val _state = MutableStateFlow(PlayState())
    val state: StateFlow<PlayState> = _state

    private var player: MediaPlayer? = null
    /**
     * Set true only in the prepared listener and cleared in play and stop, so resume and seek
     * never touch a player that is still preparing.
     */
    private var prepared = false
    /**
     * Outlives individual players so a newly loaded message starts at the chosen speed.
     */
    private var speed = 1f
    /**
     * Maps message id to a resume offset in milliseconds.
     */
    private val saved = HashMap<Long, Int>()

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself only while the player reports playing, so the loop ends on its own after a
     * pause or completion.
     */
    private val ticker = object : Runnable {
        override fun run() {
            val p = player ?: return
            try {
                if (p.isPlaying) {
                    _state.value = _state.value.copy(positionMs = p.currentPosition)
                    handler.postDelayed(this, 120)
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Published states get a copy rather than the live map that later writes mutate.
     */
    private fun savedSnapshot(): Map<Long, Int> = HashMap(saved)

    /** Play/pause, starting from the remembered position for this message. */
    fun toggle(messageId: Long, url: String) {
        val st = _state.value
        val p = player
        // The same message with a live player is paused or resumed; any other id loads fresh.
        if (st.messageId == messageId && p != null) {
            try {
                if (p.isPlaying) {
                    p.pause()
                    // Remember exactly where we stopped.
                    val pos = p.currentPosition
                    if (pos > 0) saved[messageId] = pos
                    _state.value = st.copy(playing = false, positionMs = pos, saved = savedSnapshot())
                } else if (!st.loading && prepared) {
                    startPlayback(p)
                }
            } catch (_: Exception) { stop() }
            return
        }
        play(messageId, url)
    }

    private fun play(messageId: Long, url: String) {
        // At this point _state still holds the previous message id, so stop records that message's
        // position before the new state replaces it.
        stop()
        val mp = MediaPlayer()
        player = mp
        prepared = false
        // Loading state; the remembered position is applied once prepared.
        _state.value = PlayState(
            messageId = messageId, loading = true,
            positionMs = 0, durationMs = 0, speed = speed, saved = savedSnapshot()
        )
        try {
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build()
            )
            mp.setDataSource(url)
            mp.setOnPreparedListener {
                prepared = true
                val dur = it.duration
                // With saved 5000 and a duration of 30000, 5000 < 29600, so it seeks; with saved
                // 29800 the seek is skipped. An unknown duration (zero or less) seeks
                // unconditionally.
                val start = saved[messageId] ?: 0
                // Seek to the remembered spot (clamped so it doesn't sit at
                // the very end).
                if (start > 0 && (dur <= 0 || start < dur - 400)) {
                    runCatching { it.seekTo(start) }
                }
                _state.value = _state.value.copy(
                    loading = false, positionMs = start.coerceAtLeast(0), durationMs = dur
                )
                startPlayback(it)
            }
            mp.setOnCompletionListener {
                // Finished: drop the saved spot so it restarts from 0 next time.
                saved.remove(messageId)
                _state.value = _state.value.copy(
                    playing = false, positionMs = 0, saved = savedSnapshot()
                )
                handler.removeCallbacks(ticker)
                runCatching { it.seekTo(0) }
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            mp.setOnErrorListener { _, _, _ -> stop(); true }
            mp.prepareAsync()
        } catch (_: Exception) {
            stop()
        }
    }

    private fun startPlayback(p: MediaPlayer) {
        try {
            p.start()
            // Speed is reapplied on every start so a change made while paused takes effect on
            // resume.
            applySpeed(p)
            _state.value = _state.value.copy(playing = true)
            // Removing before posting keeps at most one ticker loop running.
            handler.removeCallbacks(ticker)
            handler.post(ticker)
        } catch (_: Exception) { stop() }
    }

    private fun applySpeed(p: MediaPlayer) {
        try { p.playbackParams = PlaybackParams().setSpeed(speed) } catch (_: Exception) {}
    }

    /** Cycle 1x → 1.5x → 2x → 1x; applies immediately, app-wide. */
    fun cycleSpeed() {
        // Exact float matches hold because setSpeed only ever stores these literals.
        val next = when (speed) {
            1f -> 1.5f
            1.5f -> 2f
            else -> 1f
        }
        setSpeed(next)
    }

    fun setSpeed(value: Float) {
        // Any other value falls back to 1x, for example 1.25 becomes 1f.
        speed = if (value == 1.5f || value == 2f) value else 1f
        _state.value = _state.value.copy(speed = speed)
        val p = player ?: return
        // A paused player picks up the new speed at its next startPlayback.
        try { if (p.isPlaying) applySpeed(p) } catch (_: Exception) {}
    }

    /** Seek the message to a 0f..1f fraction of its duration. */
    fun seek(messageId: Long, fraction: Float, durationMs: Long) {
        val frac = fraction.coerceIn(0f, 1f)
        val p = player
        val st = _state.value
        if (st.messageId == messageId && p != null && prepared) {
            try {
                // The prepared duration wins over the caller's value, for example 40000 ms at 0.25
                // gives a target of 10000.
                val dur = if (st.durationMs > 0) st.durationMs else durationMs.toInt()
                val target = (dur * frac).toInt()
                p.seekTo(target)
                saved[messageId] = target
                _state.value = st.copy(positionMs = target, saved = savedSnapshot())
            } catch (_: Exception) {}
        } else if (durationMs > 0) {
            // Not loaded yet — remember the position as the resume point.
            val target = (durationMs * frac).toInt()
            saved[messageId] = target
            _state.value = st.copy(saved = savedSnapshot())
        }
    }

    fun stop() {
        handler.removeCallbacks(ticker)
        val p = player
        val cur = _state.value.messageId
        player = null
        prepared = false
        if (p != null) {
            try {
                // Remember where we stopped so this message resumes here.
                val pos = p.currentPosition
                // A message id of 0 is never stored as a resume key.
                if (cur != 0L && pos > 0) saved[cur] = pos
            } catch (_: Exception) {}
            runCatching { p.reset() }
            runCatching { p.release() }
        }
        // The fresh state keeps only the speed and the saved offsets.
        _state.value = PlayState(speed = speed, saved = savedSnapshot())
    }
}
