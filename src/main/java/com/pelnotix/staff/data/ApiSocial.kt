package com.pelnotix.staff.data

import org.json.JSONArray
import org.json.JSONObject

// --- Own profile social links ---------------------------------------------

/**
 * GET /staff/me/link — the caller's own `social_links` plus the `social_platforms` catalog and
 * the `social_max` cap. An empty or missing catalog falls back to [SocialInfo]'s default platforms.
 */
suspend fun Api.socialInfo(): SocialInfo {
    val r = get("/staff/me/link")
    val platforms = buildList {
        arr(r, "social_platforms")?.let { a ->
            for (i in 0 until a.length()) {
                // Entries that aren't objects or lack an `id` are skipped, and a missing `label`
                // falls back to the id.
                val o = a.optJSONObject(i) ?: continue
                val id = str(o, "id") ?: continue
                add(SocialPlatform(id = id, label = str(o, "label") ?: id))
            }
        }
    }
    // Clamp `social_max` to 1..10; a missing field falls to the default (3).
    return SocialInfo(
        links = SocialLink.list(arr(r, "social_links")),
        platforms = platforms.ifEmpty { SocialInfo.DEFAULT_PLATFORMS },
        max = r.optInt("social_max", 3).coerceIn(1, 10),
    )
}

/**
 * PUT /me/social — replace the caller's own link list (`[{ "platform": …, "url": … }]`) and
 * return the `social_links` of the response.
 */
suspend fun Api.saveSocialLinks(links: List<Pair<String, String>>): List<SocialLink> {
    val array = JSONArray()
    // Order is kept as given, and an empty list still sends `"links": []`.
    links.forEach { (platform, url) ->
        array.put(JSONObject().put("platform", platform).put("url", url))
    }
    // The result is read from the response, not echoed from `links`.
    val r = send("PUT", "/me/social", JSONObject().put("links", array))
    return SocialLink.list(arr(r, "social_links"))
}
