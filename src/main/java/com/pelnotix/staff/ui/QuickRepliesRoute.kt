/*
 * Shows the quick replies screen with only a back action.
 */
package com.pelnotix.staff.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pelnotix.staff.ui.quickreplies.QuickRepliesScreen

/**
 * Appending Unit makes the lambda return Unit instead of popBackStack's Boolean. remember(nav)
 * keeps one instance across recompositions.
 */
class QuickRepliesRoute(private val nav: NavHostController) { @Composable operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) { val onBack = remember(nav) { { nav.popBackStack(); Unit } }; QuickRepliesScreen(onBack) } }
