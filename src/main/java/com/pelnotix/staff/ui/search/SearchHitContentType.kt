package com.pelnotix.staff.ui.search

import com.pelnotix.staff.data.SearchHit

/** Maps a row index to the content type of the hit at that index. */
internal class SearchHitContentType(
    private val contentType: (SearchHit) -> Any?,
    private val items: List<SearchHit>,
) : (Int) -> Any? {

    /**
     * Index must be within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
