package com.pelnotix.staff.ui.owner

import com.pelnotix.staff.data.ApiException

private const val OWNER_GROUPS_PRIVATE_TEXT = "Chats are private to staff in this business."

/**
 * Monotonic milliseconds from nanoTime; only differences between readings are meaningful, not
 * wall-clock time.
 */
private fun ownerGroupsNowMs(): Long = System.nanoTime() / 1_000_000L

private fun ownerGroupsError(e: Throwable, fallback: String) =
    (e as? ApiException)?.message?.takeIf { it.isNotBlank() } ?: fallback
