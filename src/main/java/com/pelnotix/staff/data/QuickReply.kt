package com.pelnotix.staff.data

/** A canned-reply template. */
data class QuickReply(val id: Long, val text: String)
