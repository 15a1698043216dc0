/*
 * Hosts the gate approval screen and wires its sign-out and check-again actions to callbacks
 * supplied by the caller, so this route performs no navigation of its own.
 */
package com.pelnotix.staff.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.pelnotix.staff.ui.gate.GateApprovalScreen

internal class GateApprovalRoute(
    private val syncAccountRoute: () -> Unit,
    private val signOutNow: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        GateApprovalScreen(
            onSignOut = signOutNow,
            onCheckAgain = { syncAccountRoute() },
        )
    }
}
