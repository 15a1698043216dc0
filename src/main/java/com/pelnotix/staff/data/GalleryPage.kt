package com.pelnotix.staff.data

import org.json.JSONObject

/** One gallery page: its items plus the has-more flag. */
data class GalleryPage(val items: List<GalleryItem>, val hasMore: Boolean) {
    companion object {
        /**
         * Each items entry is built by GalleryItem.from, so its per-field fallbacks apply.
         */
        fun from(o: JSONObject) = GalleryPage(
            items = mapObjects(arr(o, "items")) { GalleryItem.from(it) },
            hasMore = bool(o, "has_more"),
        )
    }
}
