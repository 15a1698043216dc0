package com.pelnotix.staff.call

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.PowerManager

/**
 * Audio routing for the live call.
 *
 *  - Switches the [AudioManager] into MODE_IN_COMMUNICATION while the call session
 *    is active.
 *  - Exposes [setSpeaker] for the in-call speaker toggle.
 *  - Drives the [PowerManager] proximity wake lock so the screen blanks when the
 *    phone is against the ear during an AUDIO call.
 *
 * The proximity lock is only held for an audio call on the earpiece, on a device that
 * supports it, while the session is active; video calls, the speaker, a missing sensor
 * or a failed acquire all leave the screen usable.
 */
object CallAudio {

    private var speakerOn = false
    private var entered = false

    /** Minted once, held for the whole communication session, released on [exit]. */
    private var focusRequest: AudioFocusRequest? = null

    private var video = false
    private var proximityWanted = false
    private var proximityLock: PowerManager.WakeLock? = null

    /** Whether the current route is the loudspeaker (overrides proximity). */
    fun isSpeakerOn(): Boolean = speakerOn

    fun enter(ctx: Context) = enter(ctx, isVideo = false)

    /** @param isVideo VIDEO calls never use the proximity screen-off lock. */
    fun enter(ctx: Context, isVideo: Boolean) {
        val c = ctx.applicationContext
        // A second enter is ignored, including a different isVideo, until exit clears the flag.
        if (entered) return
        entered = true
        video = isVideo
        // Without an AudioManager the session still counts as entered, but speaker and proximity
        // are never applied.
        val am = c.getSystemService(AudioManager::class.java) ?: return
        // Each platform step has its own runCatching, so a failing mode change does not block
        // focus, and a focus failure does not block routing.
        runCatching { am.mode = AudioManager.MODE_IN_COMMUNICATION }
        runCatching {
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attrs)
                .build()
            // If building or requesting focus throws, focusRequest goes back to null, so exit
            // never abandons a request that was not made.
            am.requestAudioFocus(focusRequest!!)
        }.onFailure { focusRequest = null }
        // A video call defaults to the speaker; audio defaults to the earpiece.
        setSpeaker(c, isVideo)
        // Proximity only ever applies to an AUDIO call.
        setProximity(c, !isVideo)
    }

    /** Switch between the loudspeaker and the earpiece. */
    fun setSpeaker(ctx: Context, on: Boolean) {
        val c = ctx.applicationContext
        // Recorded even when routing fails or no built-in speaker is found on API 31+, so
        // proximity follows the requested route.
        speakerOn = on
        val am = c.getSystemService(AudioManager::class.java)
        if (am != null) {
            runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (on) {
                        am.availableCommunicationDevices
                            .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                            ?.let { am.setCommunicationDevice(it) }
                    } else {
                        am.clearCommunicationDevice()
                    }
                } else {
                    @Suppress("DEPRECATION")
                    am.isSpeakerphoneOn = on
                }
            }
        }
        // Proximity must always follow the route.
        applyProximity(c)
    }

    /** Ask for the proximity screen-off lock for the current call phase. The manager
     *  still decides whether the lock is ACTUALLY held (see [applyProximity]). */
    fun setProximity(ctx: Context, on: Boolean) {
        proximityWanted = on
        applyProximity(ctx.applicationContext)
    }

    /**
     * Single source of truth for the lock. Held only when ALL of: the communication
     * session is active, the call is audio-only, the route is the earpiece, the
     * proximity lock was asked for, and the device supports the proximity wake lock.
     */
    private fun applyProximity(app: Context) {
        // Example: audio call on the earpiece gives entered=true, wanted=true, speakerOn=false,
        // video=false, so the lock is held; turning the speaker on makes it false and releases it.
        val wanted = entered && proximityWanted && !speakerOn && !video
        val held = proximityLock
        if (wanted) {
            // Skips creating a second lock while one is still held.
            if (held != null && held.isHeld) return
            runCatching {
                // These returns leave applyProximity early with proximityLock still null.
                val pm = app.getSystemService(PowerManager::class.java) ?: return
                if (!pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return
                val lock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, PROXIMITY_TAG)
                // Not reference counted, so one release drops it no matter how often acquire ran.
                lock.setReferenceCounted(false)
                // Bounded hold, so a leaked lock is released by the platform after the timeout.
                lock.acquire(MAX_CALL_MS)
                proximityLock = lock
            }.onFailure { proximityLock = null }
        } else {
            releaseProximity()
        }
    }

    private fun releaseProximity() {
        val lock = proximityLock ?: return
        // Cleared before releasing, so a throwing release still leaves no stale reference.
        proximityLock = null
        // The screen stays off until the sensor no longer sees an object, instead of lighting up
        // against the ear.
        runCatching { if (lock.isHeld) lock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY) }
    }

    fun exit(ctx: Context) {
        val c = ctx.applicationContext
        // Proximity is released first, on every path, including the never-entered one.
        releaseProximity()
        proximityWanted = false

        if (!entered) {
            // Never entered the call session: only undo a stray speaker if one was set.
            if (speakerOn) {
                c.getSystemService(AudioManager::class.java)?.let { am ->
                    runCatching {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.clearCommunicationDevice()
                        else @Suppress("DEPRECATION") am.isSpeakerphoneOn = false
                    }
                }
            }
            speakerOn = false
            video = false
            return
        }
        entered = false
        c.getSystemService(AudioManager::class.java)?.let { am ->
            runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.clearCommunicationDevice()
                else @Suppress("DEPRECATION") am.isSpeakerphoneOn = false
            }
            // Only abandon focus we actually took.
            runCatching { focusRequest?.let { am.abandonAudioFocusRequest(it) } }
            // Runs after the device is cleared and focus is abandoned, and in its own runCatching
            // so earlier failures cannot skip it.
            runCatching { am.mode = AudioManager.MODE_NORMAL }
        }
        focusRequest = null
        speakerOn = false
        video = false
    }

    /** Bounded max hold for the proximity wake lock. */
    private const val MAX_CALL_MS = 2L * 60 * 60 * 1000

    private const val PROXIMITY_TAG = "pelnotix:call"
}
