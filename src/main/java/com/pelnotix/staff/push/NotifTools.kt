package com.pelnotix.staff.push

import android.content.Context
import android.os.SystemClock
import com.pelnotix.staff.data.Store
import com.pelnotix.staff.media.Sounds

/**
 * Small shared helpers used by the notification code paths.
 *
 * [playToneOnce] guards against the same message playing its tone twice.
 */
object NotifTools {

    // A key seen within this time is not played again.
    private const val SAME_MESSAGE_MS = 4_000L
    // Tones are spaced at least this far apart.
    private const val MIN_GAP_MS = 700L

    /**
     * One lock guards both recent and lastToneAt, so the duplicate and gap decisions are made
     * together.
     */
    private val lock = Any()
    private val recent = LinkedHashMap<String, Long>()
    private var lastToneAt = 0L

    /**
     * Play the tone at most once per [key] (normally the message id). Also
     * spaces tones so a burst of messages cannot turn into a wall of noise.
     */
    fun playToneOnce(ctx: Context, store: Store, key: String) {
        // elapsedRealtime is monotonic, so wall-clock changes cannot reopen or extend the window.
        val now = SystemClock.elapsedRealtime()
        synchronized(lock) {
            // Drop stale keys so the map stays tiny.
            val it = recent.entries.iterator()
            while (it.hasNext()) {
                if (now - it.next().value > SAME_MESSAGE_MS) it.remove()
            }
            // A repeat does not refresh the timestamp, so the 4 s window counts from the first
            // sighting. Example: seen at 0 and 3000 ms, played once; seen again at 4001 ms, played
            // again.
            if (recent.containsKey(key)) return
            // The key is recorded even if the gap check below skips the tone, so a skipped key is
            // not retried.
            recent[key] = now
            // Example: tones for two different keys at 0 and 500 ms. The second is skipped.
            if (now - lastToneAt < MIN_GAP_MS) return
            lastToneAt = now
        }
        // Played outside the lock, so a slow player does not block other callers. Failures are
        // swallowed.
        runCatching { Sounds.playTone(ctx, store, store.effectiveTone) }
    }

    /**
     * Clears the group's notifications and its join-request notifications.
     * Non-positive ids are ignored.
     */
    fun forgetGroup(ctx: Context, groupId: Long) {
        if (groupId <= 0) return
        // If cancelGroup throws, cancelJoinRequests is skipped.
        runCatching {
            Notifier.cancelGroup(ctx, groupId)
            Notifier.cancelJoinRequests(ctx, groupId)
        }
    }
}
