/*
 * Suspending effect block that calls onMore once each time it runs.
 */
package com.pelnotix.staff.ui.gallery

import kotlinx.coroutines.CoroutineScope

private class GalleryDocListMoreEffect(
    private val onMore: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    onMore()
  }
}
