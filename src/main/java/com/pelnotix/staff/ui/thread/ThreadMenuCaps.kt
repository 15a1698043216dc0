package com.pelnotix.staff.ui.thread

/**
 * Which entries the long-press menu offers; every entry is off unless enabled.
 */
data class ThreadMenuCaps(
    val reply: Boolean = false,
    val react: Boolean = false,
    val copy: Boolean = false,
    val forward: Boolean = false,
    val star: Boolean = false,
    val pin: Boolean = false,
    val edit: Boolean = false,
    val deleteEveryone: Boolean = false,
    val deleteForMe: Boolean = false,
    val info: Boolean = false,
    val report: Boolean = false
)
