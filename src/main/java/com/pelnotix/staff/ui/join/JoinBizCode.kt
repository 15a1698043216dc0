package com.pelnotix.staff.ui.join

/**
 * Pull the staff code out of whatever the user pasted or a deep link carried: a bare code, or
 * a full join link. Returns `null` unless what is left is a well-formed code.
 */
fun joinBizCode(input: String?): String? {
    if (input == null) return null
    var value = input.trim()

    // Links carry the code after /join/; everything before it is dropped.
    val joinAt = value.indexOf("/join/")
    // Only the first "/join/" counts.
    if (joinAt >= 0) {
        value = value.substring(joinAt + "/join/".length)

        // Cut the rest of the path, the query and the fragment off before filtering, so their
        // letters are not glued onto the end of the code.
        val stop = value.indexOfFirst { it == '/' || it == '?' || it == '#' }
        if (stop >= 0) value = value.substring(0, stop)
    }

    // Separators are dropped and case is kept. "ABCD-EFGH-2345" becomes "ABCDEFGH2345". Only ASCII
    // letters and digits survive.
    val code = value.filter { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' }
    // Exactly 12 characters is required. "…/join/AbCd12345678?ref=a" yields "AbCd12345678", and 11
    // or 13 characters yield null.
    return if (code.length == JOIN_BIZ_CODE_LENGTH) code else null
}

private const val JOIN_BIZ_CODE_LENGTH = 12

/** Why a revoked or expired code refuses both steps. */
private const val JOIN_BIZ_INVALID =
    "This join link is not valid or was turned off. Ask the business owner for a new link."
