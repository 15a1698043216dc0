/*
 * Shows the starred screen for the entry's kind and id, with the given ChatNav.
 */
package com.pelnotix.staff.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.pelnotix.staff.ui.main.ChatNav
import com.pelnotix.staff.ui.starred.StarredScreen

/**
 * Unlike GalleryRoute, kind is passed on as read, with no "direct" fallback.
 */
class StarredRoute(private val chatNav: ChatNav) { @Composable operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) { StarredScreen(backStackEntry.stringArg("kind"), backStackEntry.longArg("id"), chatNav) } }
