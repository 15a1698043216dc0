package com.pelnotix.staff.ui.thread

import android.content.Context

/**
 * Per-chat persistence of hidden message ids, stored as a comma-separated
 * list under the chat key.
 */
class ThreadHiddenStore(ctx: Context, private val chatKey: String) {
    private val sp = ctx.applicationContext.getSharedPreferences("aq_thread_hidden", Context.MODE_PRIVATE)

    /** The hidden ids for this chat, or empty. */
    fun ids(): Set<Long> {
        val raw = sp.getString(chatKey, "") ?: ""
        if (raw.isEmpty()) return emptySet()
        // Entries that aren't numbers, and ids of zero or less, are dropped, so a damaged value
        // just yields fewer ids.
        return raw.split(",").mapNotNull { it.trim().toLongOrNull()?.takeIf { v -> v > 0 } }.toSet()
    }

    /** Add one id; returns the new set. */
    fun hide(id: Long): Set<Long> {
        if (id <= 0) return ids()
        // An id that is already hidden keeps its old place, so when the list passes 400 the
        // earliest-added ids are dropped first.
        val next = (ids().toMutableList().apply { if (!contains(id)) add(id) })
        // Bound the set so a very long history can't grow without limit.
        val trimmed = if (next.size > 400) next.subList(next.size - 400, next.size).toList() else next.toList()
        sp.edit().putString(chatKey, trimmed.joinToString(",")).apply()
        return trimmed.toSet()
    }

    fun clear() { sp.edit().remove(chatKey).apply() }
}
