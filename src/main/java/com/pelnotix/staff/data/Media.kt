/*
 * Models a media file read from JSON, where from maps snake_case keys such as duration_ms and
 * download_url onto the fields.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

data class Media(
    val url: String,
    val mime: String,
    val size: Long,
    val durationMs: Long?,
    val width: Int?,
    val height: Int?,
    val name: String? = null,
    val ext: String? = null,
    val downloadUrl: String? = null
) {
    companion object {
        /**
         * A null url or mime becomes an empty string, and size is never null, while the other
         * fields keep nulls; ext is lowercased.
         */
        fun from(o: JSONObject): Media = Media(
            url = o.str("url") ?: "",
            mime = o.str("mime") ?: "",
            size = o.long("size"),
            durationMs = o.longOrNull("duration_ms"),
            width = o.intOrNull("width"),
            height = o.intOrNull("height"),
            name = o.str("name"),
            ext = o.str("ext")?.lowercase(),
            downloadUrl = o.str("download_url")
        )
    }
}
