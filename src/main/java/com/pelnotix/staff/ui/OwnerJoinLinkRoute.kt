package com.pelnotix.staff.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.pelnotix.staff.ui.owner.OwnerJoinLinkScreen
import com.pelnotix.staff.util.ShellIntents

/** Owner join-link: pops itself and opens non-blank links through ShellIntents. */
internal class OwnerJoinLinkRoute(
  private val nav: NavHostController,
  private val ctx: android.content.Context,
) {
  @Composable
  operator fun invoke(
    @Suppress("UNUSED_PARAMETER") entry: androidx.navigation.NavBackStackEntry,
  ) {
    // Whitespace-only links count as blank too, so ShellIntents.openUrl only receives a URL with
    // visible characters.
    OwnerJoinLinkScreen(
      onBack = { nav.popBackStack() },
      // Blank links are ignored
      onOpenLink = { url -> if (url.isNotBlank()) ShellIntents.openUrl(ctx, url) },
    )
  }
}
