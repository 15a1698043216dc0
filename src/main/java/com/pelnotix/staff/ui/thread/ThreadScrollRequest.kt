package com.pelnotix.staff.ui.thread

/**
 * A scroll target: the message to jump to and a sequence number that tells apart
 * repeated requests for the same message.
 */
data class ThreadScrollRequest(val messageId: Long, val seq: Int)
