package com.pelnotix.staff.media

/**
 * What [VoicePlayer] is doing: the message it holds (0 = none), whether it is loading or playing,
 * the position and duration in ms, the playback speed, and the remembered resume positions by
 * message id.
 */
data class PlayState(
    val messageId: Long = 0L,
    val loading: Boolean = false,
    val playing: Boolean = false,
    val positionMs: Int = 0,
    val durationMs: Int = 0,
    val speed: Float = 1f,
    val saved: Map<Long, Int> = emptyMap(),
)
