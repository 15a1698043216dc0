package com.pelnotix.staff.ui.reviews

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelnotix.staff.data.RatingSummary
import com.pelnotix.staff.data.Review
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.common.NameWithBadge
import com.pelnotix.staff.ui.common.StarRow
import com.pelnotix.staff.ui.common.ratingText
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqAvatar
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqSecondaryButton
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqTag
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.util.Fmt

// The parts the two review screens share: spacing, skeletons, the rating hero, the review card and
// the paging footer of the staff member's own list.

/** Side inset of the review screens' content. */
internal val REVIEWS_CONTENT_PAD = 16.dp

/** Space above and below the hero card. */
internal val REVIEWS_HERO_V = 6.dp

/** Loading placeholder of the rating hero. */
@Composable
internal fun ReviewsHeroSkeleton() = ReviewsCardSkeleton(height = 132.dp)

/** Loading placeholder of one review card. */
@Composable
internal fun ReviewsRowSkeleton() = ReviewsCardSkeleton(rows = 2)

/**
 * The rating summary: the average with its stars and review count, beside one bar a star level
 * (5 at the top) whose length is that level's share of the reviews.
 */
@Composable
internal fun ReviewsHero(summary: RatingSummary, modifier: Modifier = Modifier) {
    AqCard(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    if (summary.count > 0) ratingText(summary.avg) else "—",
                    color = Aq.text,
                    fontSize = 36.sp,
                    fontWeight = FontWeight.Bold,
                )
                StarRow(summary.avg, starSize = 14.dp)
                Spacer(Modifier.height(4.dp))
                Text(
                    if (summary.count == 1) "1 review" else "${summary.count} reviews",
                    color = Aq.muted,
                    style = AqType.caption,
                )
            }
            Spacer(Modifier.width(18.dp))
            Column(Modifier.weight(1f)) {
                for (star in 5 downTo 1) {
                    // The distribution holds five counts, index 0 for one star.
                    val n = summary.distribution.getOrElse(star - 1) { 0 }
                    val share = if (summary.count > 0) n.toFloat() / summary.count else 0f
                    Row(Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("$star", color = Aq.muted, style = AqType.caption, modifier = Modifier.width(12.dp))
                        Box(
                            Modifier.weight(1f).height(6.dp).clip(AqShapes.pill).background(Aq.border),
                        ) {
                            Box(
                                Modifier.fillMaxWidth(share.coerceIn(0f, 1f)).height(6.dp)
                                    .clip(AqShapes.pill).background(Aq.star),
                            )
                        }
                        Text(
                            "$n",
                            color = Aq.muted,
                            style = AqType.caption,
                            modifier = Modifier.width(32.dp).padding(start = 8.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * One review: the customer, the stars and when, and the comment. When the screen names no one
 * staff member ([staffNameUnavailable]) the card names the staff member who was rated. With
 * [onToggle] the owner can hide or show the review; [busy] while that change is saving.
 */
@Composable
internal fun ReviewsItemCard(
    review: Review,
    modifier: Modifier = Modifier,
    staffNameUnavailable: Boolean = false,
    busy: Boolean = false,
    onToggle: (() -> Unit)? = null,
) {
    AqCard(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AqAvatar(review.customerAvatarUrl, review.customerName, review.customerId, 40.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    listOf(Fmt.flag(review.customerCountryCode), review.customerName.ifBlank { "Customer" })
                        .filter { it.isNotEmpty() }.joinToString(" "),
                    color = Aq.text,
                    style = AqType.rowTitleStrong,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    StarRow(review.rating.toDouble())
                    Spacer(Modifier.width(6.dp))
                    Text(reviewsAgo(review.createdAt), color = Aq.textMuted, style = AqType.meta, maxLines = 1)
                }
            }
            if (review.hidden) {
                Spacer(Modifier.width(8.dp))
                AqTag("Hidden", tone = AqTone.Neutral)
            }
        }
        review.comment?.let { comment ->
            Spacer(Modifier.height(10.dp))
            Text(comment, color = Aq.text, style = AqType.forText(comment, AqType.body))
        }
        val staffName = review.staffName
        if (staffNameUnavailable && !staffName.isNullOrBlank()) {
            Spacer(Modifier.height(8.dp))
            NameWithBadge(
                "For $staffName",
                review.staffVerified,
                color = Aq.muted,
                fontSize = 13.sp,
                weight = FontWeight.Medium,
                size = 14.dp,
            )
        }
        if (onToggle != null) {
            Spacer(Modifier.height(10.dp))
            AqSecondaryButton(
                if (review.hidden) "Show review" else "Hide review",
                onToggle,
                loading = busy,
                enabled = !busy,
                icon = if (review.hidden) AqIcons3.eye else AqIcons3.eyeOff,
                compact = true,
            )
        }
    }
}

/**
 * The footer of a paged list while more pages remain: it asks for the next page as it comes into
 * view, shows a spinner while one loads, and a failed page's [error] with "Try again".
 */
@Composable
internal fun ReviewsLoadMore(loading: Boolean, error: String?, onLoadMore: () -> Unit) {
    LaunchedEffect(Unit) { onLoadMore() }
    Box(Modifier.fillMaxWidth().padding(horizontal = REVIEWS_CONTENT_PAD), contentAlignment = Alignment.Center) {
        if (error != null && !loading) ReviewsMoreRetry(error, onLoadMore) else ReviewsLoadMoreButton(loading, onLoadMore)
    }
}
