package com.pelnotix.staff.ui.gallery

import com.pelnotix.staff.data.GalleryItem

/** Gallery screen state. Per-tab state is kept in [tabs] by tab key;
 *  `gone` is set when the gallery's chat is no longer available. */
data class GalleryState(
    val kind: String = "group",
    val chatId: Long = 0,
    val tab: String = "media",
    val tabs: Map<String, GalleryTabState> = emptyMap(),
    val gone: String? = null,
) { fun tabState(key: String): GalleryTabState = tabs[key] ?: GalleryTabState() }

/** One tab's rows and paging flags; [loadedAt] stamps the last successful first-page load. */
data class GalleryTabState(
    val items: List<GalleryItem> = emptyList(),
    val loaded: Boolean = false,
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val hasMore: Boolean = false,
    val error: String? = null,
    val loadedAt: Long = 0L,
)
