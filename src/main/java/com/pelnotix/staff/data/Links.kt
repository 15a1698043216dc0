/*
 * Each URL is recomputed on every read by appending a fixed path to the root.
 */
package com.pelnotix.staff.data

/** Web URLs of the service's site. */
object Links {
    /**
     * A trailing slash is trimmed so that joins like "$root/install" get exactly one slash.
     */
    private val root: String
        get() = "https://helpdesk.example".trimEnd('/')

    val install: String get() = "$root/install"
    val installHelp: String get() = "$root/install#help"
    val forgotPassword: String get() = "$root/forgot-password"
    val website: String get() = root
}
