/*
 * Reduces a recorded loudness list to fixed bar heights stored by client uid. link later points
 * the server message id at the same array, and get tries the message id before the uid. Map access
 * happens under the object's lock, while the bar computation runs outside it.
 */
package com.pelnotix.staff.media

object VoiceWaves {
    private val byUid = HashMap<String, FloatArray>()
    private val byId = HashMap<Long, FloatArray>()

    fun put(clientUid: String, levels: List<Float>, bars: Int = 34) {
        if (levels.isEmpty()) return
        val out = FloatArray(bars)
        val n = levels.size
        for (b in 0 until bars) {
            // With 100 levels and 34 bars, bar 0 takes the peak of indices 0..1 and bar 1 takes
            // 2..4. Fewer levels than bars reuse indices, because end is forced past start.
            val start = b * n / bars
            val end = ((b + 1) * n / bars).coerceAtLeast(start + 1).coerceAtMost(n)
            var peak = 0f
            var i = start
            while (i < end) {
                val v = levels[i]
                if (v > peak) peak = v
                i++
            }
            // Floor so quiet speech still draws bars, not a flat line.
            out[b] = (0.18f + peak.coerceIn(0f, 1f) * 0.82f)
        }
        synchronized(this) {
            byUid[clientUid] = out
            // Past 200 entries it drops the first key in the map's iteration order.
            if (byUid.size > 200) byUid.keys.remove(byUid.keys.first())
        }
    }

    fun link(clientUid: String?, messageId: Long) {
        if (clientUid == null || messageId <= 0) return
        synchronized(this) {
            val w = byUid[clientUid] ?: return
            byId[messageId] = w
            if (byId.size > 200) byId.keys.remove(byId.keys.first())
        }
    }

    fun get(messageId: Long, clientUid: String?): FloatArray? = synchronized(this) {
        byId[messageId] ?: (if (clientUid != null) byUid[clientUid] else null)
    }
}
