/*
 * Shows the labels list with a back action that pops the stack and an action that opens a label.
 */
package com.pelnotix.staff.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pelnotix.staff.ui.groups.LabelsScreen

/**
 * Opening label 7 navigates to "labels/7" through go.
 */
class LabelsRoute(private val nav: NavHostController) { @Composable operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) { val onBack = remember(nav) { { nav.popBackStack(); Unit } }; val onOpenLabel = remember(nav) { { id: Long -> go(nav, "labels/$id") } }; LabelsScreen(onBack, onOpenLabel) } }
