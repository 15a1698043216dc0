package com.pelnotix.staff.ui.gallery

/** Gallery screen state. Per-tab state is kept in [tabs] by tab key;
 *  `gone` is set when the gallery's chat is no longer available. */
data class GalleryState(
    val kind: String = "group",
    val chatId: Long = 0,
    val tab: String = "media",
    val tabs: Map<String, GalleryTabState> = emptyMap(),
    val gone: String? = null,
) { fun tabState(key: String): GalleryTabState = tabs[key] ?: GalleryTabState() }
