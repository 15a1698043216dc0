package com.pelnotix.staff.ui.search

import com.pelnotix.staff.data.SearchHit

import java.util.HashSet

const val SEARCH_MIN = 2
private const val SEARCH_MAX = 100

private const val SEARCH_PREFS = "aq_search"
private const val SEARCH_RECENT_MAX = 8

/** Stable identity of a hit: the chat kind ("g" group, "d" direct) plus the message id. */
fun searchHitKey(h: SearchHit): String = (if (h.chat.isGroup) "g" else "d") + h.message.id

// Keeps the first hit for each key, in order.
internal fun searchDedupe(list: List<SearchHit>): List<SearchHit> {
    val seen = HashSet<String>()
    // HashSet.add returns false for a key already seen, so only the first hit per key passes the
    // filter.
    return list.filter { seen.add(searchHitKey(it)) }
}
