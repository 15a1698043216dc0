/*
 * Shows the broadcast compose screen for a navigation entry, with an optional group id and a back
 * action that pops the stack.
 */
package com.pelnotix.staff.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pelnotix.staff.ui.broadcast.BroadcastComposeScreen

/**
 * A groupId of zero or less, such as -1, becomes null, so the screen gets no group.
 */
class BroadcastComposeRoute(private val nav: NavHostController) { @Composable operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) { val gid = backStackEntry.longArg("groupId", -1L).takeIf { it > 0 }; val onBack = remember(nav) { { nav.popBackStack(); Unit } }; BroadcastComposeScreen(onBack, gid) } }
