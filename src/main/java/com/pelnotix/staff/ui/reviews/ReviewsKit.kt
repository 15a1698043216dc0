package com.pelnotix.staff.ui.reviews

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.ui.admin.adminEnter
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.common.TextAction
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqIconTile
import com.pelnotix.staff.ui.theme.AqOutlineButton
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqShimmerBlock
import com.pelnotix.staff.ui.theme.AqSnackbarHost
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.theme.ThemeDivider
import kotlinx.coroutines.flow.Flow

// Shared pieces of the list screens (reviews, reports, labels, customers, link, slug, home, quick
// replies, broadcasts): snackbars, pull-to-refresh, paging, skeletons, and the empty and error
// states, all drawn with the theme tokens.

private const val REVIEWS_CONNECTION_HINT = "Check your connection and try again."

/** The screen's snackbar host, in the theme's look. */
@Composable
fun ReviewsSnackHost(hostState: SnackbarHostState, modifier: Modifier = Modifier) =
    AqSnackbarHost(hostState, modifier)

/** Shows each one-shot message of a view model's [toasts] in [host], replacing the one shown. */
@Composable
fun ReviewsToastsEffect(toasts: Flow<String>, host: SnackbarHostState) {
    // The collector launches each snackbar in this scope, so collecting never waits on a dismissal.
    val scope = rememberCoroutineScope()
    LaunchedEffect(toasts, host) { toasts.collect(ReviewsToastsCollector(host, scope)) }
}

/** Pull-to-refresh around a screen's scrollable content. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReviewsRefreshBox(
    refreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) = PullToRefreshBox(isRefreshing = refreshing, onRefresh = onRefresh, modifier = modifier, content = content)

/**
 * The last item of a paged list. It asks for the next page as it comes into view, and again each
 * time a page lands while it is still shown ([itemCount] grows); the view model ignores the ask
 * when no page is left or one is loading. A failed page leaves the "Load more" button.
 */
@Composable
fun ReviewsPagingFooter(loadingMore: Boolean, itemCount: Int, onLoadMore: () -> Unit) {
    val loadMore by rememberUpdatedState(onLoadMore)
    LaunchedEffect(itemCount) { loadMore() }
    ReviewsLoadMoreButton(loadingMore, onLoadMore)
}

/** "Load more" under a list, or a spinner while the next page loads. */
@Composable
fun ReviewsLoadMoreButton(loading: Boolean, onClick: () -> Unit) {
    Box(Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
        if (loading) {
            CircularProgressIndicator(Modifier.size(22.dp), color = Aq.accent, strokeWidth = 2.dp)
        } else {
            TextAction("Load more", onClick)
        }
    }
}

/** A failed page's message beside a "Try again" action. */
@Composable
fun ReviewsMoreRetry(message: String, onRetry: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            message,
            Modifier.weight(1f, fill = false),
            color = Aq.muted,
            style = AqType.callout,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.width(8.dp))
        TextAction("Try again", onRetry)
    }
}

/** Fades and lifts [content] in, later for a higher [delay] step, like the admin lists. */
@Composable
fun ReviewsAppear(delay: Int, content: @Composable () -> Unit) {
    Box(Modifier.adminEnter(delay)) { content() }
}

/**
 * A loading placeholder in card form: a block [height] tall when given, else an avatar and title
 * line over [rows] text lines.
 */
@Composable
fun ReviewsCardSkeleton(rows: Int = 3, height: Dp = Dp.Unspecified, modifier: Modifier = Modifier) {
    if (height != Dp.Unspecified) {
        AqShimmerBlock(
            modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp).height(height),
            AqShapes.card,
        )
        return
    }
    AqCard(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AqShimmerBlock(Modifier.size(40.dp), CircleShape)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                AqShimmerBlock(Modifier.fillMaxWidth(0.55f).height(14.dp))
                Spacer(Modifier.height(8.dp))
                AqShimmerBlock(Modifier.fillMaxWidth(0.3f).height(12.dp))
            }
        }
        // The last line is shorter, like the end of a paragraph.
        repeat(rows) { i ->
            Spacer(Modifier.height(12.dp))
            AqShimmerBlock(Modifier.fillMaxWidth(if (i == rows - 1) 0.7f else 1f).height(12.dp))
        }
    }
}

/** Hairline between rows, starting [startIndent] in. */
@Composable
fun ReviewsDivider(startIndent: Dp = 0.dp) = ThemeDivider(Modifier.padding(start = startIndent))

/** A whole-screen error with a "Try again" button. A blank [message] gives the connection hint. */
@Composable
fun ReviewsErrorState(title: String, message: String, onRetry: () -> Unit, modifier: Modifier = Modifier) =
    ReviewsStateBlock(AqIcons3.alert, AqTone.Danger, title, message.ifBlank { REVIEWS_CONNECTION_HINT }, modifier, onRetry)

/** An error with the screen's own [icon]; a null [error] gives the connection hint. */
@Composable
fun ReviewsErrorBlock(
    error: String?,
    icon: ImageVector,
    title: String,
    modifier: Modifier = Modifier,
    onRetry: () -> Unit,
) = ReviewsStateBlock(icon, AqTone.Danger, title, error ?: REVIEWS_CONNECTION_HINT, modifier, onRetry)

/** A whole-screen empty state: an optional icon, a title and a line of help. */
@Composable
fun ReviewsEmptyState(title: String, body: String, modifier: Modifier = Modifier, icon: ImageVector? = null) =
    ReviewsStateBlock(icon, AqTone.Accent, title, body, modifier, null)

/** A small empty (or error) note inside a card: a toned icon tile beside a title and a line. */
@Composable
fun ReviewsInlineEmpty(icon: ImageVector, title: String, message: String, tone: AqTone = AqTone.Success) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        AqIconTile(icon, tone = tone, size = 40.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = Aq.text, style = AqType.rowTitleStrong)
            Spacer(Modifier.height(2.dp))
            Text(message, color = Aq.muted, style = AqType.rowSubtitle)
        }
    }
}

/**
 * A label (or team) chip: a dot of its [color], the name and an optional member [count].
 * Selected chips are tinted in the colour and ticked; without [onClick] the chip is a preview.
 */
@Composable
fun ReviewsLabelChip(
    name: String,
    color: Color,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    count: Int? = null,
    onClick: (() -> Unit)? = null,
) {
    val shape = AqShapes.pill
    // Clip comes before the fill and the click, so both keep the pill shape.
    Row(
        modifier
            .heightIn(min = 36.dp)
            .clip(shape)
            .background(if (selected) color.copy(alpha = 0.14f) else Aq.surface)
            .border(1.dp, if (selected) color else Aq.border, shape)
            .then(if (onClick != null) Modifier.clickable(role = Role.Checkbox, onClick = onClick) else Modifier)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(10.dp).background(color, CircleShape))
        Spacer(Modifier.width(8.dp))
        Text(name, color = Aq.text, style = AqType.subhead, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (count != null) {
            Spacer(Modifier.width(6.dp))
            Text(count.toString(), color = Aq.muted, style = AqType.caption, maxLines = 1)
        }
        if (selected) {
            Spacer(Modifier.width(6.dp))
            Icon(AqIcons3.check, contentDescription = "Selected", Modifier.size(16.dp), tint = color)
        }
    }
}

/** Centred icon, title and text, with a "Try again" button when [onRetry] is given. */
@Composable
private fun ReviewsStateBlock(
    icon: ImageVector?,
    tone: AqTone,
    title: String,
    text: String,
    modifier: Modifier,
    onRetry: (() -> Unit)?,
) {
    Column(
        modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (icon != null) {
            AqIconTile(icon, tone = tone, size = 56.dp)
            Spacer(Modifier.height(14.dp))
        }
        Text(title, color = Aq.text, style = AqType.headline, textAlign = TextAlign.Center)
        if (text.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(text, color = Aq.muted, style = AqType.callout, textAlign = TextAlign.Center)
        }
        if (onRetry != null) {
            Spacer(Modifier.height(18.dp))
            AqOutlineButton("Try again", onRetry, Modifier.widthIn(max = 240.dp))
        }
    }
}
