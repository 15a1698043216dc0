/*
 * Opens the gallery screen for the kind and id in the navigation entry, passing on the given
 * ChatNav.
 */
package com.pelnotix.staff.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.pelnotix.staff.ui.gallery.GalleryScreen
import com.pelnotix.staff.ui.main.ChatNav

class GalleryRoute(private val chatNav: ChatNav) {
    @Composable operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing kind falls back to "direct".
        GalleryScreen(backStackEntry.stringArg("kind") ?: "direct", backStackEntry.longArg("id"), chatNav)
    }
}
