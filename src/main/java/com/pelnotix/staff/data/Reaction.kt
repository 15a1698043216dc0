package com.pelnotix.staff.data

/** One emoji reaction bucket; [mine] is true when the viewer reacted with this emoji. */
data class Reaction(
    val emoji: String,
    val count: Int,
    val mine: Boolean,
    val keys: List<String> = emptyList(),
)
