package com.pelnotix.staff.ui.groupchat

/** Shared strings for the group info screen. */
object GroupInfoText {
    /**
     * A code value rather than display text, unlike OFFLINE.
     */
    const val NOT_FOUND = "not_found"
    const val OFFLINE = "No connection. Check the internet and try again."
}
