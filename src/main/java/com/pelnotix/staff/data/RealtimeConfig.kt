/*
 * Builds realtime connection settings from JSON, returning null when key or host is absent or
 * empty.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

data class RealtimeConfig(
    val key: String,
    val host: String,
    val port: Int,
    val scheme: String,
) {
    companion object {
        fun from(o: JSONObject): RealtimeConfig? {
            val key = o.str("key") ?: return null
            val host = o.str("host") ?: return null
            if (key.isEmpty() || host.isEmpty()) return null
            val scheme = o.str("scheme") ?: "https"
            // A missing port follows the scheme: for example, an absent scheme means https and
            // 443, while any other scheme gets 80.
            val port = o.int("port", if (scheme == "https") 443 else 80)
            return RealtimeConfig(key, host, port, scheme)
        }
    }
}
