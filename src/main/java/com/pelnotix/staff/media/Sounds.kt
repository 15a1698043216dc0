package com.pelnotix.staff.media

import android.content.Context
import android.media.MediaPlayer
import com.pelnotix.staff.R
import com.pelnotix.staff.data.Store

/**
 * Short in-app sounds from res/raw: the message tones (`tone_<name>`) and the chat events.
 * Nothing here throws; a sound that can't be played is skipped.
 */
object Sounds {
    /** Event sounds by code: 0 sent, 1 received, 2 recording started, 3 recording stopped. */
    private val events = intArrayOf(R.raw.sent, R.raw.receive, R.raw.record_start, R.raw.record_stop)

    /** Plays the sound of chat event [event] when the app's sound is on. */
    fun playEvent(ctx: Context, store: Store, event: Int) {
        if (!store.soundOn) return
        play(ctx, events.getOrNull(event) ?: return)
    }

    /**
     * Plays message tone [tone] ("chime", "pop", "drop", "ding"; anything else plays "chime") when
     * the app's sound is on, or always with [force] (a preview of the choice).
     */
    fun playTone(ctx: Context, store: Store, tone: String, force: Boolean = false) {
        if (!force && !store.soundOn) return
        play(ctx, when (tone) {
            "pop" -> R.raw.tone_pop
            "drop" -> R.raw.tone_drop
            "ding" -> R.raw.tone_ding
            else -> R.raw.tone_chime
        })
    }

    private fun play(ctx: Context, res: Int) {
        runCatching {
            // create() returns null when the sound can't be prepared; the player frees itself at the end.
            val mp = MediaPlayer.create(ctx.applicationContext, res) ?: return
            mp.setOnCompletionListener { it.release() }
            mp.start()
        }
    }
}
