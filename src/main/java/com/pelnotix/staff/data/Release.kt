/*
 * Parses a published app release from JSON, turning each absent text field into an empty string.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

data class Release(
    val id: Long,
    val versionName: String,
    val versionCode: Int,
    val notes: String,
    val size: Long,
    val sha256: String,
    val requireUpdate: Boolean,
    val publishedAt: String,
    val downloadUrl: String,
) {
    companion object {
        /**
         * Numeric and boolean fields come straight from the helpers with no fallback given here;
         * only the text fields get a default.
         */
        fun from(o: JSONObject) = Release(
            id = o.long("id"),
            versionName = o.str("version_name") ?: "",
            versionCode = o.int("version_code"),
            notes = o.str("notes") ?: "",
            size = o.long("size"),
            sha256 = o.str("sha256") ?: "",
            requireUpdate = o.bool("require_update"),
            publishedAt = o.str("published_at") ?: "",
            downloadUrl = o.str("download_url") ?: "",
        )
    }
}
