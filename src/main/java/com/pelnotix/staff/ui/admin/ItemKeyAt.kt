/*
 * Maps a lazy-list index to the key of the announcement at that index by applying the key
 * function.
 */
package com.pelnotix.staff.ui.admin

import com.pelnotix.staff.data.PlatformAnnouncement

private class ItemKeyAt(
    private val key: (PlatformAnnouncement) -> Any?,
    private val items: List<PlatformAnnouncement>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
