package com.pelnotix.staff.data

import org.json.JSONArray
import org.json.JSONObject

data class SocialLink(
    val platform: String,
    val url: String,
    val label: String,
) {
    companion object {
        fun from(o: JSONObject): SocialLink? {
            val platform = o.str("platform") ?: return null
            val url = o.str("url") ?: return null
            if (!url.startsWith("https://")) return null
            // A missing label falls back to the platform key, so platform "x" with no label gives
            // label "x".
            return SocialLink(platform, url, o.str("label") ?: platform)
        }

        // Skips entries that are not objects or fail to parse.
        fun list(a: JSONArray?): List<SocialLink> {
            if (a == null) return emptyList()
            val out = ArrayList<SocialLink>()
            for (i in 0 until a.length()) {
                val obj = a.optJSONObject(i) ?: continue
                from(obj)?.let { out.add(it) }
            }
            return out
        }
    }
}
