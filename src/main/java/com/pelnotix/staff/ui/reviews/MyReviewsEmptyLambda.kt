/*
 * Lazy-list item body for a reviews list with no ratings, showing an illustrated empty state that
 * explains customers rate chats once resolved.
 */
package com.pelnotix.staff.ui.reviews

import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelnotix.staff.ui.theme.AqEmptyState
import com.pelnotix.staff.ui.theme.AqIllustration

/**
 * Navigation bar insets are padded so the message stays clear of the bar.
 */
internal val MyReviewsEmptyLambda: @Composable() (LazyItemScope.() -> Unit) = {
    AqEmptyState(illustration = AqIllustration.EmptyReviews, title = "No ratings yet", body = "Customers can rate a chat after it is resolved. Their reviews show up here.", modifier = Modifier.navigationBarsPadding())
}
