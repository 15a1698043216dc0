/*
 * Hosts OwnerGroupsScreen as a destination and hands it the ChatNav object unchanged; unlike the
 * other routes, it wires no navigation controller or back callback here.
 */
package com.pelnotix.staff.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.pelnotix.staff.ui.main.ChatNav
import com.pelnotix.staff.ui.owner.OwnerGroupsScreen

internal class OwnerGroupsRoute(
    private val chatNav: ChatNav,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        OwnerGroupsScreen(chatNav)
    }
}
