/*
 * Holds one check outcome: an id, a state, a title and detail text, and an optional fix label
 * whose kind defaults to "settings".
 */
package com.pelnotix.staff.push

class CheckResult(
    val id: String,
    val state: CheckState,
    val title: String,
    val detail: String,
    val fixLabel: String? = null,
    val fixKind: String = "settings",
)
