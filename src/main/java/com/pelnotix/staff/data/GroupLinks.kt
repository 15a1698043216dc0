package com.pelnotix.staff.data

/**
 * Group invite link string derivations. The QR encodes the same URL
 * that the link itself carries; there is no separate QR payload.
 */
object GroupLinks {

    /** QR payload for a group invite link: encode the URL unchanged. */
    fun qr(url: String): String = url
}
