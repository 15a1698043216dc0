/*
 * Holds immutable state for a notification-health screen: check results, last registration time,
 * and in-progress, message and success fields for registering, a test push, and a local outcome.
 */
package com.pelnotix.staff.ui.me

import com.pelnotix.staff.data.PushTestResult
import com.pelnotix.staff.push.CheckResult

/**
 * Every field has a default, so a no-argument instance is the starting state, with both lists
 * empty, flags false, messages null and the Long times at 0.
 */
data class NotifHealthUiState(
    val checks: List<CheckResult> = emptyList(),
    val lastRegisteredAt: Long = 0L,

    val registering: Boolean = false,
    val registerMessage: String? = null,
    val registerOk: Boolean = false,

    val testing: Boolean = false,
    val testResult: PushTestResult? = null,
    val testMessage: String? = null,
    val testGood: Boolean = false,
    val testStartedAt: Long = 0,
    // 0 until the test push has arrived.
    val testArrivedAt: Long = 0,

    val localMessage: String? = null,
    val localGood: Boolean = false,
)
