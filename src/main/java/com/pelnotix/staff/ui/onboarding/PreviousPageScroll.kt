/*
 * Animates the pager one page back, counting from whichever page is current when invoked.
 */
package com.pelnotix.staff.ui.onboarding

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope

internal class PreviousPageScroll(
    private val pager: PagerState,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        pager.animateScrollToPage(pager.currentPage - 1)
    }
}
