package com.pelnotix.staff.ui.thread

/** A tappable span found in a message body, by character offsets into the text. */
class LinkSpan(
    val start: Int,
    val end: Int,
    val kind: LinkKind,
    /** Link target — for a url or email the matched substring, for a phone only its digits and `+`. */
    val target: String,
)
