/*
 * Gathers the search loading-row and chats-header item lambdas into one object, each field
 * referencing the existing top-level value.
 */
package com.pelnotix.staff.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

object ComposableSingletonsSearchScreen {
    internal val searchLoadingRows: @Composable LazyItemScope.() -> Unit = SearchLoadingRows

    internal val searchChatsHeader: @Composable LazyItemScope.() -> Unit = SearchChatsHeader
}
