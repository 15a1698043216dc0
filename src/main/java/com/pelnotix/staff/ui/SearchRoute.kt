/*
 * Shows the search screen, handing it the ChatNav given to this route.
 */
package com.pelnotix.staff.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.pelnotix.staff.ui.main.ChatNav
import com.pelnotix.staff.ui.search.SearchScreen

/**
 * Nothing is read from backStackEntry, so the screen gets only chatNav.
 */
class SearchRoute(private val chatNav: ChatNav) { @Composable operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) { SearchScreen(chatNav) } }
