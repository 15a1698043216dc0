/*
 * Holds one link's slug and URL, its nullable welcome, starter and away texts, and non-null
 * effective counterparts.
 */
package com.pelnotix.staff.data

data class LinkData(
    val slug: String,
    val url: String,
    val welcomeMessage: String?,
    val starters: List<String>?,
    val awayMessage: String?,
    val useDefault: Boolean,
    val canEdit: Boolean,
    val effectiveWelcome: String,
    val effectiveStarters: List<String>,
    val effectiveAway: String
)
