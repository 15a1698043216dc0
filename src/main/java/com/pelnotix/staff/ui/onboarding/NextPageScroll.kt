/*
 * Animates the pager one page forward from the page fixed at construction, not its current page.
 */
package com.pelnotix.staff.ui.onboarding

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope

internal class NextPageScroll(
    private val pager: PagerState,
    private val page: Int,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        pager.animateScrollToPage(page + 1)
    }
}
