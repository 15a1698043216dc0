/*
 * Renders the signed-in staff member's review list from a ReviewsMineViewModel. The screen reads
 * the model's state flow and routes its toasts flow into a snackbar host that is drawn over the
 * content. It picks exactly one list body: skeleton, error, empty, or the loaded hero plus rows.
 * User actions call back into the model through refresh(), load(true) and loadMore(). The private
 * hero card reads only the summary average and count from the same state.
 */
package com.pelnotix.staff.ui.reviews

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelnotix.staff.ui.common.StarRow
import com.pelnotix.staff.ui.common.ratingText
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqTopBar

/**
 * The staff member's own reviews.
 *
 * Layout, top → bottom: AqTopBar with the average/count subtitle, a hero
 * card, then the review list. Load states: a hero + 3-row skeleton while
 * loading, a [ReviewsErrorState] with retry, and an empty state.
 */
@Composable
fun MyReviewsScreen(onBack: () -> Unit, model: ReviewsMineViewModel = viewModel()) {
    // Collection pauses while the lifecycle is below STARTED, and each new state value recomposes
    // this function.
    val ui by model.state.collectAsStateWithLifecycle()
    // Remembered so the same host instance survives recomposition; both ReviewsToastsEffect and
    // the ReviewsSnackHost below must share it for toasts to appear.
    val snack = remember { SnackbarHostState() }
    ReviewsToastsEffect(model.toasts, snack)

    // `subtitle` is absent when there are no reviews.
    val subtitle = if (ui.summary.count > 0) {
        "${ratingText(ui.summary.avg)} average · ${
            if (ui.summary.count == 1) "1 review" else "${ui.summary.count} reviews"
        }"
    } else {
        null
    }

    // A Box lets the snack host be aligned over the column instead of taking a place in its
    // layout.
    Box(Modifier.fillMaxSize().background(Aq.sand)) {
        Column(Modifier.fillMaxSize()) {
            AqTopBar(
                title = "My reviews",
                subtitle = subtitle,
                onBack = onBack,
            )
            // Pull-to-refresh wraps the list; the spinner follows ui.refreshing rather than
            // ui.loading.
            ReviewsRefreshBox(ui.refreshing, { model.refresh() }, Modifier.fillMaxSize()) {
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(top = 6.dp, bottom = 32.dp),
                ) {
                    // Branch order matters. loading wins over everything, and the error body only
                    // replaces the list when there are no reviews, so a failed reload keeps
                    // already-loaded rows on screen.
                    when {
                        ui.loading -> {
                            item(key = "skel-hero") { ReviewsHeroSkeleton() }
                            items(count = 3) { ReviewsRowSkeleton() }
                        }
                        // ui.error is read again inside the item lambda, so the elvis supplies a
                        // non-null String without relying on a smart cast.
                        ui.error != null && ui.reviews.isEmpty() -> item(key = "error") {
                            ReviewsErrorState(
                                "Could not load your reviews",
                                ui.error ?: "",
                                { model.load(true) },
                            )
                        }
                        // Both conditions are required: a summary count above zero with an empty
                        // list falls through to else and shows the hero with no rows.
                        ui.reviews.isEmpty() && ui.summary.count == 0 -> item(key = "empty") {
                            ReviewsEmptyState(
                                title = "No reviews yet",
                                body = "Reviews from your bookings will appear here.",
                            )
                        }
                        else -> {
                            // Fixed string keys for hero and header must not collide with any
                            // review id, since LazyColumn rejects duplicate keys.
                            item(key = "hero") { MyReviewsHero(ui) }
                            item(key = "header") {
                                Text(
                                    "All reviews",
                                    style = MaterialTheme.typography.labelLarge,
                                    color = Aq.muted,
                                    modifier = Modifier.padding(
                                        start = REVIEWS_CONTENT_PAD,
                                        end = REVIEWS_CONTENT_PAD,
                                        top = 6.dp,
                                        bottom = 4.dp,
                                    ),
                                )
                            }
                            // Each review is keyed by its id, so ids must be unique within
                            // ui.reviews.
                            items(
                                ui.reviews,
                                key = { it.id },
                            ) { ReviewsItemCard(it) }
                            // The footer exists only while the model reports more pages; its
                            // progress and error display come from loadingMore and moreError.
                            if (ui.hasMore) {
                                item(key = "more") {
                                    ReviewsLoadMore(
                                        ui.loadingMore,
                                        ui.moreError,
                                    ) { model.loadMore() }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Declared after the Column so it draws on top, lifted above the navigation bar.
        ReviewsSnackHost(snack, Modifier.align(Alignment.BottomCenter).navigationBarsPadding())
    }
}

/**
 * Hero card: big average + 5-star row on the left, the review-count
 * sentence on the right.
 */
@Composable
private fun MyReviewsHero(ui: ReviewsMineState) {
    // Padding is applied after fillMaxWidth, so the card is inset from both screen edges.
    AqCard(
        modifier = Modifier.fillMaxWidth()
            .padding(horizontal = REVIEWS_CONTENT_PAD, vertical = REVIEWS_HERO_V),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weighted column takes all leftover width, which pushes the count text to the far
            // right.
            Column(Modifier.weight(1f)) {
                // With zero reviews a dash replaces the number, but the star row below still
                // receives summary.avg.
                Text(
                    if (ui.summary.count > 0) ratingText(ui.summary.avg) else "—",
                    style = MaterialTheme.typography.displaySmall,
                    fontWeight = FontWeight.Bold,
                    color = Aq.ink,
                )
                Spacer(Modifier.height(4.dp))
                StarRow(ui.summary.avg, starSize = 16.dp)
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    when {
                        // For example, a count of 0 gives "No reviews yet", 1 gives "1 review" and
                        // 7 gives "7 reviews".
                        ui.summary.count == 0 -> "No reviews yet"
                        ui.summary.count == 1 -> "1 review"
                        else -> "${ui.summary.count} reviews"
                    },
                    style = MaterialTheme.typography.bodyMedium,
                    color = Aq.muted,
                )
            }
        }
    }
}
