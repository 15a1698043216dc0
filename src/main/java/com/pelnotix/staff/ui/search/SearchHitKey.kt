package com.pelnotix.staff.ui.search

import com.pelnotix.staff.data.SearchHit

/** Maps a row index to the key of the hit at that index. */
internal class SearchHitKey(
    private val key: (SearchHit) -> Any,
    private val items: List<SearchHit>,
) : (Int) -> Any {

    /**
     * Index must be within items. Keys must be unique across the list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
