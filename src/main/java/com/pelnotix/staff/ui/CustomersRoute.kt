/*
 * Shows the customers screen with a back action that pops the stack and an action that opens a
 * chat.
 */
package com.pelnotix.staff.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pelnotix.staff.ui.customers.CustomersScreen

/**
 * Both lambdas are remembered per nav, so recomposition reuses them; opening a chat passes the
 * chosen id and 0L to openDirectChat.
 */
class CustomersRoute(private val nav: NavHostController) { @Composable operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) { val onBack = remember(nav) { { nav.popBackStack(); Unit } }; val onOpenChat = remember(nav) { { gid: Long -> openDirectChat(nav, gid, 0L) } }; CustomersScreen(onBack, onOpenChat) } }
