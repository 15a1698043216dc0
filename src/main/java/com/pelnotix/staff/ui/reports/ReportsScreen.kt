/*
 * Shows the staff reports list and, when a row is tapped, swaps the whole list for the detail
 * screen of that report. List data comes from ReportsListViewModel as collected state. The screen
 * keeps its own saveable state: which report is open, the selected status and the search query. A
 * single keyed effect turns changes to status and query into model.load calls, and a "more" footer
 * item asks for further pages as it scrolls into view. Small helpers build the header subtitle,
 * the empty-state texts and the status colour tone, and ReportsRow lays out a single card.
 */
package com.pelnotix.staff.ui.reports

import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelnotix.staff.data.Report
import com.pelnotix.staff.data.ReportCounts
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.reviews.ReviewsCardSkeleton
import com.pelnotix.staff.ui.reviews.ReviewsEmptyState
import com.pelnotix.staff.ui.reviews.ReviewsErrorState
import com.pelnotix.staff.ui.reviews.ReviewsMoreRetry
import com.pelnotix.staff.ui.reviews.ReviewsRefreshBox
import com.pelnotix.staff.ui.reviews.ReviewsSnackHost
import com.pelnotix.staff.ui.reviews.ReviewsToastsEffect
import com.pelnotix.staff.ui.reviews.reviewsAgo
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqChipItem
import com.pelnotix.staff.ui.theme.AqFilterChips
import com.pelnotix.staff.ui.theme.AqIconButton
import com.pelnotix.staff.ui.theme.AqIconTile
import com.pelnotix.staff.ui.theme.AqSearchField
import com.pelnotix.staff.ui.theme.AqTag
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqTopBar
import com.pelnotix.staff.ui.theme.AqType
import kotlinx.coroutines.delay

/**
 * Reports list: status chips (with counts), optional search, a row per report
 * with the target, reason, reporter and who handled it, tapping through to the
 * detail screen where the group chat can be opened.
 */
@Composable
fun ReportsScreen(
    onBack: () -> Unit,
    onOpenChat: (Long) -> Unit,
    model: ReportsListViewModel = viewModel(),
    onOpenGroup: (Long) -> Unit = {},
) {
    val state by model.state.collectAsStateWithLifecycle()
    // The scroll state is remembered above the early return for the detail screen, so the list
    // reopens at the same position after a report is closed.
    val listState = rememberLazyListState()
    val snackbarHostState = remember { SnackbarHostState() }
    // Saveable, so an open report stays open across configuration changes; null means the list is
    // shown.
    var openReportId by rememberSaveable { mutableStateOf<Long?>(null) }
    // The screen starts on the "open" chip, and the empty-state texts treat "open" as a special
    // case.
    var status by rememberSaveable { mutableStateOf("open") }
    var searching by rememberSaveable { mutableStateOf(false) }
    var query by rememberSaveable { mutableStateOf("") }
    val searchFocus = remember { FocusRequester() }

    // Reloads go through one keyed effect so selecting a status is instant
    // and typed search is debounced.
    LaunchedEffect(status, query) {
        // Changing status or query restarts this effect and cancels any pending delay. Typing
        // "abc" quickly therefore gives one load 350 ms after the last key. A blank query, such as
        // after closing search, loads at once. A status change made while a query is set also
        // waits the 350 ms.
        if (query.isNotBlank()) delay(350)
        model.load(status = status, query = query)
    }
    ReviewsToastsEffect(model.toasts, snackbarHostState)

    // The effect runs after the composition in which searching became true, so the search field
    // has normally just been attached to searchFocus.
    LaunchedEffect(searching) {
        if (searching) {
            try {
                // FocusRequester throws IllegalStateException when no focusable node is attached
                // to it, which is why the exception is swallowed here.
                searchFocus.requestFocus()
            } catch (_: IllegalStateException) {
                // Ignored when the field isn't attached yet.
            }
        }
    }

    // Back closes an open report (refreshing the list); otherwise it closes
    // an active search.
    BackHandler(enabled = openReportId != null) {
        // This closes the report the same way as the detail screen's own onBack lambda, so both
        // paths reload the list.
        openReportId = null
        model.reloadQuiet()
    }
    // The two enabled conditions never hold at once. When neither holds, back goes to the next
    // callback in the dispatcher.
    BackHandler(enabled = openReportId == null && searching) {
        searching = false
        // Clearing the query changes a key of the load effect, so the unfiltered list reloads
        // without the debounce.
        query = ""
    }

    // Copied into a local val because a delegated var cannot be smart-cast to non-null Long.
    val currentReportId = openReportId
    if (currentReportId != null) {
        ReportDetailScreen(
            reportId = currentReportId,
            onBack = { openReportId = null; model.reloadQuiet() },
            onOpenReporterChat = onOpenChat,
            onOpenSubjectChat = onOpenGroup,
        )
        // Nothing below is composed while a report is open: no top bar, chips, list or snackbar
        // host.
        return
    }

    Box(Modifier.fillMaxSize().background(Aq.sand)) {
        Column(Modifier.fillMaxSize()) {
            AqTopBar(
                title = "Reports",
                onBack = onBack,
                actions = {
                    AqIconButton(
                        icon = if (searching) AqIcons3.Close else AqIcons3.Search,
                        contentDescription = if (searching) "Close search" else "Search reports",
                        onClick = {
                            if (searching) {
                                searching = false
                                // Same reset as the back handler for search: the field is hidden
                                // and the unfiltered list reloads at once.
                                query = ""
                            } else {
                                searching = true
                            }
                        },
                    )
                },
                subtitle = reportsSubtitle(state.counts),
            )

            if (searching) {
                // Input is cut to 80 characters before it reaches query, so pasted text never
                // exceeds that length in a load call.
                AqSearchField(
                    value = query,
                    onValueChange = { query = it.take(80) },
                    placeholder = "Search by name or details",
                    modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 6.dp),
                    focusRequester = searchFocus,
                )
            }

            // There is one chip per entry in Report.STATUSES, each showing its count. Selecting a
            // chip sets status, which triggers the keyed load effect with no delay unless a query
            // is set.
            AqFilterChips(
                items = Report.STATUSES.map { mode ->
                    AqChipItem(mode, Report.statusLabel(mode), state.counts.forStatus(mode))
                },
                selected = status,
                onSelect = { status = it },
                modifier = Modifier.padding(vertical = 4.dp),
            )

            ReviewsRefreshBox(
                refreshing = state.refreshing,
                onRefresh = { model.refresh() },
                modifier = Modifier.fillMaxSize(),
            ) {
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(top = 4.dp, bottom = 32.dp),
                ) {
                    // The branch order matters. Loading wins over everything else. An error fills
                    // the list only when there are no reports. If reports are already shown, the
                    // error appears in the "more" footer as a retry instead.
                    if (state.loading) {
                        // Four placeholder rows stand in for content during a full load.
                        items(4) { ReportsLoadingRow() }
                    } else if (state.error != null && state.reports.isEmpty()) {
                        item(key = "error") {
                            ReviewsErrorState(
                                title = "Could not load the reports",
                                message = state.error.orEmpty(),
                                onRetry = { model.load(status = status, query = query) },
                            )
                        }
                    } else if (state.reports.isEmpty()) {
                        item(key = "empty") {
                            ReviewsEmptyState(
                                icon = AqIcons3.Flag,
                                title = reportsEmptyTitle(status, query),
                                body = reportsEmptyText(status, query),
                                modifier = Modifier.fillParentMaxHeight(0.75f),
                            )
                        }
                    } else {
                        // Rows are keyed by report id so a row keeps its state across reloads.
                        // Lazy list keys must be unique, so a duplicate id in state.reports causes
                        // a crash.
                        items(state.reports, key = { it.id }) { report ->
                            ReportsRow(
                                report = report,
                                onClick = { openReportId = report.id },
                            )
                        }
                        if (state.hasMore) {
                            item(key = "more") {
                                // Keyed on Unit, so this fires once each time the footer enters
                                // composition, usually when it scrolls into view. While it stays
                                // composed, a failed page is reloaded only through the retry
                                // button.
                                LaunchedEffect(Unit) { model.loadMore() }
                                Box(
                                    Modifier.fillMaxWidth().padding(16.dp),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // The footer shows a spinner while paging and a retry when
                                    // there is an error. If neither applies, it is an empty padded
                                    // box.
                                    if (state.loadingMore) CircularProgressIndicator(strokeWidth = 2.dp)
                                    else state.error?.let {
                                        ReviewsMoreRetry(message = it) { model.loadMore() }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        ReviewsSnackHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding(),
        )
    }
}

/** The header subtitle summarising the status counts. */
private fun reportsSubtitle(counts: ReportCounts): String? {
    // Zero counts are left out. For example, open=2 and reviewing=1 gives "2 open · 1 reviewing",
    // and open=3 with reviewing=0 gives "3 open".
    val parts = mutableListOf<String>()
    if (counts.open > 0) parts += "${counts.open} open"
    if (counts.reviewing > 0) parts += "${counts.reviewing} reviewing"
    // Returns null rather than an empty string when both counts are zero.
    return parts.takeIf { it.isNotEmpty() }?.joinToString(" · ")
}

/**
 * A non-blank query takes precedence over status. For example, query " bob " gives "Nothing
 * matches “bob”" whichever chip is selected.
 */
internal fun reportsEmptyTitle(status: String, query: String): String = when {
    query.isNotBlank() -> "Nothing matches “${query.trim()}”"
    status == "open" -> "Nothing to review"
    else -> "No ${Report.statusLabel(status).lowercase()} reports"
}

/**
 * Uses the same precedence as reportsEmptyTitle so the title and body always describe the same
 * case.
 */
internal fun reportsEmptyText(status: String, query: String): String = when {
    query.isNotBlank() -> "Try another word, a name, or part of the details."
    status == "open" -> "Reports from customers and staff will wait for you here."
    else -> "Reports you mark as ${Report.statusLabel(status).lowercase()} are kept here."
}

/**
 * Maps a status to a colour tone. Any status not listed, including unexpected server values, falls
 * back to Neutral.
 */
fun reportsStatusTone(status: String): AqTone = when (status) {
    "reviewing" -> AqTone.Warning
    "open" -> AqTone.Danger
    "resolved" -> AqTone.Success
    else -> AqTone.Neutral
}

/** Loading placeholder of one report row. */
@Composable
private fun ReportsLoadingRow() = ReviewsCardSkeleton(rows = 1)

@Composable
internal fun ReportsRow(report: Report, onClick: () -> Unit) {
    AqCard(
        onClick = onClick,
    ) {
        Row(verticalAlignment = Alignment.Top) {
            // A group report gets the users icon and any other report gets the flag icon. In both
            // cases the tile is coloured by status.
            AqIconTile(
                icon = if (report.isGroup) AqIcons3.Users else AqIcons3.Flag,
                tone = reportsStatusTone(report.status),
                size = 40.dp,
            )
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The red dot marks only open reports, alongside the red Danger tone of the
                    // icon tile.
                    if (report.status == "open") {
                        Box(Modifier.size(8.dp).background(Aq.danger, CircleShape))
                        Spacer(Modifier.width(6.dp))
                    }
                    // The weight lets the headline shrink and wrap to two lines while the age text
                    // beside it keeps its full width.
                    Text(
                        text = report.headline,
                        style = AqType.rowTitleStrong,
                        color = Aq.text,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = reviewsAgo(report.createdAt),
                        style = AqType.meta,
                        color = Aq.textMuted,
                        maxLines = 1,
                    )
                }
                // Null details are treated as empty. Blank details drop both the text and its
                // spacer so the card does not get an empty gap.
                val details = report.details.orEmpty()
                if (details.isNotBlank()) {
                    Spacer(Modifier.height(3.dp))
                    Text(
                        text = details,
                        style = AqType.forText(details, AqType.rowSubtitle),
                        color = Aq.muted,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }

                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (report.isGroup) {
                        AqTag(text = "Group", tone = AqTone.Info)
                        Spacer(Modifier.width(6.dp))
                    }
                    AqTag(text = Report.reasonLabel(report.reason), tone = AqTone.Warning)
                    Spacer(Modifier.width(6.dp))
                    // Any reporterType other than "customer", including null or an unknown value,
                    // is labelled "By staff".
                    AqTag(
                        text = if (report.reporterType == "customer") "By customer" else "By staff",
                        tone = AqTone.Accent,
                    )
                }

                // The group line appears only for group reports with a non-blank name. A deleted
                // group keeps its name with "(deleted)" appended.
                if (report.isGroup && report.groupName.orEmpty().isNotBlank()) {
                    Spacer(Modifier.height(6.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(AqIcons3.Users, null, Modifier.size(14.dp), tint = Aq.textMuted)
                        Spacer(Modifier.width(5.dp))
                        Text(
                            text = if (report.groupDeleted) "${report.groupName} (deleted)" else report.groupName.orEmpty(),
                            style = AqType.caption,
                            color = Aq.muted,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                // "Handled by" is shown only once a report has left "open" and a handler name is
                // present.
                if (report.status != "open" && report.handledByName.orEmpty().isNotBlank()) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = "Handled by ${report.handledByName}",
                        style = AqType.caption,
                        color = Aq.textMuted,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
