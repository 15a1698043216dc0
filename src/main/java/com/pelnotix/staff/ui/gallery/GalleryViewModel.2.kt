package com.pelnotix.staff.ui.gallery

import com.pelnotix.staff.data.GalleryItem
import com.pelnotix.staff.data.str
import org.json.JSONObject

/** The Media/Links/Docs gallery tabs. */
const val GALLERY_MEDIA = "media"
const val GALLERY_LINKS = "links"
const val GALLERY_DOCS = "docs"
val GALLERY_TABS = listOf(GALLERY_MEDIA, GALLERY_LINKS, GALLERY_DOCS)

/** Gallery pagination page size. */
private const val GALLERY_PAGE = 30

/** Age (6 hours) past which cached gallery data counts as stale. */
private const val GALLERY_STALE_MS = 6L * 60 * 60 * 1000

/**
 * A stable identity for a gallery row (kind + message + url), used by the de-dupe set.
 */
fun galleryItemKey(it: GalleryItem) = "${it.kind}:${it.messageId}:${it.url ?: ""}"

/** De-dupe by [galleryItemKey], keeping the first occurrence (preserves the input order). */
internal fun galleryDedupe(list: List<GalleryItem>): List<GalleryItem> {
    val seen = HashSet<String>()
    // HashSet.add returns false for a key already seen, so later duplicates are dropped and the
    // first one stays.
    return list.filter { seen.add(galleryItemKey(it)) }
}

/**
 * Does this cached message heuristically carry gallery content?
 * Images, files, or a body that reads like it has a URL in it.
 */
internal fun galleryMayMatter(m: JSONObject?): Boolean {
    m ?: return false
    // Any "http" substring counts, case-insensitively. This is a loose guess, not URL parsing.
    return when (m.str("type")) {
        "image", "file" -> true
        else -> m.str("body")?.let { it.contains("http", ignoreCase = true) || it.contains("www.", true) }
            ?: false
    }
}
