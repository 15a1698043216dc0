package com.pelnotix.staff.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Holds one shared instance of each list-item lambda, reused on every access.
 */
object ComposableSingletonsSearchScreen {
    internal val lambda1: @Composable LazyItemScope.() -> Unit = SearchScreenLambda1

    internal val lambda2: @Composable LazyItemScope.() -> Unit = SearchScreenLambda2
}
