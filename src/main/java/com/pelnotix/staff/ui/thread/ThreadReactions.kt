package com.pelnotix.staff.ui.thread

import com.pelnotix.staff.data.Reaction

/**
 * Returns [list] with the user's own reactions taken out, then, when [target]
 * is not null, the user's reaction put on [target]. Two halves, both pure:
 *  - STRIP: every reaction marked `mine` loses one count (and [myKey] from its
 *    keys); one that drops to zero is removed.
 *  - ADD: [target] is counted on its emoji **in the same place**, marked mine;
 *    it is appended only when it wasn't on the row at all.
 */
fun threadReactionsAfter(list: List<Reaction>, target: String?, myKey: String? = null): List<Reaction> {
    val stripped = buildList {
        for (r in list) {
            if (!r.mine) {
                add(r)
            } else if (r.count - 1 > 0) {
                add(r.copy(count = r.count - 1, mine = false, keys = if (myKey == null) r.keys else r.keys.filter { it != myKey }))
            }
        }
    }
    if (target == null) return stripped
    // Matching runs after stripping, so re-tapping your own emoji restores it in place: a mine
    // count of 2 strips to 1, then returns to 2 marked mine.
    val idx = stripped.indexOfFirst { it.emoji == target }
    return if (idx >= 0) {
        val old = stripped[idx]
        stripped.toMutableList().apply {
            set(idx, old.copy(count = old.count + 1, mine = true, keys = if (myKey == null) old.keys else old.keys + myKey))
        }
    } else {
        stripped + Reaction(target, count = 1, mine = true, keys = if (myKey == null) emptyList() else listOf(myKey))
    }
}

/**
 * Unparseable strings and any other type, null included, give 0.
 */
fun threadArgLong(v: Any?): Long = when (v) {
    is Long -> v
    is Int -> v.toLong()
    is String -> v.toLongOrNull() ?: 0L
    else -> 0L
}
