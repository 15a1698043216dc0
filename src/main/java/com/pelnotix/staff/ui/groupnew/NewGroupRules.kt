package com.pelnotix.staff.ui.groupnew

import com.pelnotix.staff.data.SkippedMember

/** Maximum group-name length. */
const val NEW_GROUP_NAME_MAX = 60

/** Maximum group-description length. */
const val NEW_GROUP_DESCRIPTION_MAX = 500

/**
 * Summarises members a group-create call skipped.
 * Returns null when nobody was skipped.
 */
fun newGroupSkippedText(skipped: List<SkippedMember>): String? {
    if (skipped.isEmpty()) return null
    // One "limit" reason marks the whole summary, e.g. "3 people could not be added: the group is
    // full."
    val anyOverLimit = skipped.any { it.reason == "limit" }
    val who = if (skipped.size == 1) "1 person could not be added" else "${skipped.size} people could not be added"
    return if (anyOverLimit) "$who: the group is full." else "$who."
}
