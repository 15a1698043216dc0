package com.pelnotix.staff.ui.starred

import com.pelnotix.staff.data.StarItem

/** Identity of a starred message, used to tell them apart when merging pages. */
fun starredKey(item: StarItem): String = "${item.chat.kind}:${item.message.id}"

/** Drop starred messages already seen, keeping the order of first arrival. */
internal fun starredDedupe(list: List<StarItem>): List<StarItem> {
    // HashSet.add returns false for a repeated key, so only the first occurrence survives.
    val seen = HashSet<String>()
    return list.filterTo(ArrayList(list.size)) { seen.add(starredKey(it)) }
}
