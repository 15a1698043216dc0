/*
 * Snapshots the muted conversation ids and quiet-hours settings from a Store, turning the stored
 * minute-of-day bounds into zero-padded HH:mm text.
 */
package com.pelnotix.staff.push

import com.pelnotix.staff.data.Store

data class DevicePrefs(
    val mutedIds: Set<Long>, val quietEnabled: Boolean,
    val quietFrom: String, val quietTo: String,
) {
    companion object {
        fun from(store: Store) = DevicePrefs(
            store.mutedConversations, store.quietOn,
            clockText(store.quietFrom), clockText(store.quietTo),
        )
        private fun clockText(minutes: Int): String {
            // Wraps any minute count, negative included, into 0..1439; e.g. -30 becomes 1410,
            // shown as 23:30.
            val m = ((minutes % 1440) + 1440) % 1440
            return (m / 60).toString().padStart(2, '0') + ":" + (m % 60).toString().padStart(2, '0')
        }
    }
}
