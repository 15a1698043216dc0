/*
 * Shows the owner a list of reviews for one staff member or for all staff, with a rating summary,
 * star and hidden filter chips, paging, and a hide/unhide toggle on each review. Data comes from
 * ReviewsOwnerViewModel's state flow. The local filter and staff choice form the scope that a
 * LaunchedEffect passes to model.load. Retry, refresh, load-more and the hide toggle all call back
 * into the same model. The picker row and the bottom sheet share pickedStaff and pickerOpen, which
 * only matter when no filterStaffId is fixed.
 */
package com.pelnotix.staff.ui.reviews

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelnotix.staff.data.StaffRow
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.common.RatingLine
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqAvatar
import com.pelnotix.staff.ui.theme.AqBottomSheet
import com.pelnotix.staff.ui.theme.AqChipItem
import com.pelnotix.staff.ui.theme.AqElevation
import com.pelnotix.staff.ui.theme.AqFilterChips
import com.pelnotix.staff.ui.theme.AqIconTile
import com.pelnotix.staff.ui.theme.AqRadio
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqTopBar
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.theme.aqShadow

/**
 * Owner Reviews. Shows one staff member's reviews (or all staff), with a rating
 * summary and filter chips by star rating or hidden reviews.
 *
 * The owner picks the staff member from a bottom sheet opened by a tappable picker
 * row at the top; "All staff" is the default. If this screen is opened already scoped
 * to one staff member (`filterStaffId`), the picker is hidden and that staff is fixed.
 */
@Composable
fun OwnerReviewsScreen(
    filterStaffId: Long? = null,
    onBack: () -> Unit,
    model: ReviewsOwnerViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so state
    // can lag behind the flow while the screen is in the background.
    val state by model.state.collectAsStateWithLifecycle()
    // Holds a chip key: "all", "hidden" or a digit "1" to "5". The key is passed unchanged as the
    // filter to model.load, and rememberSaveable keeps it across recreation.
    var filter by rememberSaveable { mutableStateOf("all") }
    // The owner's pick from the sheet. Only used when no `filterStaffId` is fixed.
    var pickedStaff by rememberSaveable { mutableStateOf<Long?>(null) }
    // Uses plain remember, not rememberSaveable, so an open sheet is closed again after a
    // configuration change.
    var pickerOpen by remember { mutableStateOf(false) }
    // One host is shared by ReviewsToastsEffect, which feeds it, and ReviewsSnackHost, which draws
    // it at the bottom of the Box.
    val snackbar = remember { SnackbarHostState() }

    // The fixed filterStaffId always wins over the sheet pick, so pickedStaff has no effect while a
    // staff member is fixed. Null means all staff.
    val scoped = filterStaffId ?: pickedStaff

    // Reload whenever the scope or the rating filter changes.
    LaunchedEffect(scoped, filter) { model.load(staffId = scoped, filter = filter) }
    ReviewsToastsEffect(model.toasts, snackbar)

    // The name resolves for the scoped staff id, fixed or picked. It stays empty until the loaded
    // staff list contains that id.
    val staffName = when (scoped) {
        null -> ""
        else -> state.staff.firstOrNull { it.id == scoped }?.user?.name ?: ""
    }
    // With no name, the subtitle depends on the summary. A count of 12 gives "All staff", and a
    // count of 0 gives null, so the top bar shows only the title.
    val subtitle: String? = if (staffName.isBlank()) {
        if (state.summary.count > 0) "All staff" else null
    } else staffName

    // Each chip's key is the filter value itself. The header and empty texts reuse it, so the key
    // "4" becomes "4-star". The list is rebuilt on every recomposition.
    val filterItems = listOf(
        AqChipItem("all", "All"),
        AqChipItem("5", "5", icon = AqIcons3.starFilled),
        AqChipItem("4", "4", icon = AqIcons3.starFilled),
        AqChipItem("3", "3", icon = AqIcons3.starFilled),
        AqChipItem("2", "2", icon = AqIcons3.starFilled),
        AqChipItem("1", "1", icon = AqIcons3.starFilled),
        AqChipItem("hidden", "Hidden", icon = AqIcons3.eyeOff),
    )

    // The Box layers the snackbar host over the whole column, so it can align to the bottom centre
    // independently of the list.
    Box(Modifier.fillMaxSize().background(Aq.sand)) {
        Column(Modifier.fillMaxSize()) {
            AqTopBar(title = "Reviews", subtitle = subtitle, onBack = onBack)

            // Staff picker row — only when no staff is fixed by the caller.
            if (filterStaffId == null) {
                // picked is null both when nothing is picked and when the picked id is not in the
                // loaded staff list. In both cases the row shows "All staff".
                val picked = state.staff.firstOrNull { it.id == pickedStaff }
                ReviewsStaffPickerRow(row = picked, onClick = { pickerOpen = true })
            }

            // Selecting a chip changes filter, which restarts the LaunchedEffect keyed on scoped
            // and filter and reloads the list.
            AqFilterChips(items = filterItems, selected = filter, onSelect = { filter = it }, modifier = Modifier.padding(vertical = 4.dp))

            // Pull-to-refresh goes to model.refresh, which takes no arguments, unlike load, which
            // needs the scope and filter.
            ReviewsRefreshBox(refreshing = state.refreshing, onRefresh = model::refresh, modifier = Modifier.fillMaxSize()) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(top = 4.dp, bottom = 32.dp),
                ) {
                    // Branch order matters. Loading wins first, so skeletons replace any old list.
                    // The error view appears only when there are no reviews, so a failed load that
                    // still has reviews keeps showing them.
                    when {
                        state.loading -> {
                            // The skeleton is a hero placeholder plus three row placeholders. It
                            // mirrors the loaded layout of hero, header and cards.
                            item(key = "skel-hero") { ReviewsHeroSkeleton() }
                            items(3) { ReviewsRowSkeleton() }
                        }
                        state.error != null && state.reviews.isEmpty() -> item(key = "error") {
                            // Retry calls model.load directly with the current scoped and filter,
                            // the same arguments the LaunchedEffect uses. The effect itself does
                            // not rerun, because its keys have not changed.
                            ReviewsErrorState(
                                title = "Could not load the reviews",
                                message = state.error ?: "",
                                onRetry = { model.load(scoped, filter) },
                                modifier = Modifier.fillMaxWidth().padding(24.dp),
                            )
                        }
                        // Reached only when loading is done and there is no error with an empty
                        // list. The title and body come from the filter key, for example "No
                        // 3-star reviews".
                        state.reviews.isEmpty() -> item(key = "empty") {
                            ReviewsEmptyState(
                                title = reviewsOwnerEmptyTitle(filter),
                                body = reviewsOwnerEmptyText(filter),
                                icon = AqIcons3.starOutline,
                                modifier = Modifier.fillMaxWidth().padding(24.dp),
                            )
                        }
                        else -> {
                            // The summary hero is skipped when summary.count is 0, even if reviews
                            // are present; the header and cards still render.
                            if (state.summary.count > 0) {
                                item(key = "hero") {
                                    ReviewsHero(
                                        summary = state.summary,
                                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                                    )
                                }
                            }
                            // The right-hand caption restates the active filter: "all" gives
                            // "All", "hidden" gives "Hidden", and "2" gives "2-star".
                            item(key = "header") {
                                Row(
                                    Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text("REVIEWS", color = Aq.muted, style = AqType.caption, modifier = Modifier.weight(1f))
                                    Text(when (filter) { "all" -> "All"; "hidden" -> "Hidden"; else -> "$filter-star" }, color = Aq.muted, style = AqType.caption)
                                }
                            }
                            // Keys are review ids. Compose rejects duplicate keys in one
                            // LazyColumn, so ids must be unique within state.reviews. Cards name
                            // the rated staff member while scoped is null (all staff).
                            items(state.reviews, key = { it.id }) { review ->
                                ReviewsItemCard(
                                    review = review, staffNameUnavailable = scoped == null,
                                    busy = review.id in state.busyIds,
                                    onToggle = { model.setHidden(review, !review.hidden) },
                                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                                )
                            }
                            // The button is disabled and shows a spinner while loadingMore is
                            // true, so repeated taps cannot start overlapping loadMore calls.
                            if (state.hasMore) item(key = "more") {
                                OutlinedButton(
                                    onClick = { model.loadMore() }, enabled = !state.loadingMore,
                                    modifier = Modifier.fillMaxWidth().padding(16.dp), shape = AqShapes.field,
                                ) { if (state.loadingMore) CircularProgressIndicator(Modifier.size(20.dp)) else Text("Load more") }
                            }
                        }
                    }
                }
            }
        }
        // navigationBarsPadding keeps snackbars above the system navigation bar rather than under
        // it.
        ReviewsSnackHost(hostState = snackbar, modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding())
    }

    // Single-choice sheet of staff members (+ an "All staff" row). Tapping a row
    // selects it and dismisses the sheet.
    if (pickerOpen) {
        // Dismissing the sheet only closes it. pickedStaff keeps its previous value.
        AqBottomSheet(onDismiss = { pickerOpen = false }, title = "Staff member") {
            // The sheet content is capped at 520dp and scrolls. It is a plain Column, so every
            // staff row is composed at once, not lazily.
            Column(Modifier.fillMaxWidth().heightIn(max = 520.dp).verticalScroll(rememberScrollState())) {
                // isAll = true makes the option show a users icon tile and no rating line, so its
                // id, rating and count values are not displayed. It counts as selected whenever
                // pickedStaff is null.
                ReviewsStaffOption(
                    name = "All staff", avatarUrl = null, id = 0, rating = null, count = 0,
                    selected = pickedStaff == null, isAll = true,
                    onClick = { pickedStaff = null; pickerOpen = false },
                )
                // One row per loaded staff member, selected when its id equals pickedStaff.
                // Tapping one sets the scope, which triggers a reload through the LaunchedEffect.
                state.staff.forEach { s ->
                    ReviewsStaffOption(
                        name = s.user.name, avatarUrl = s.user.avatarUrl, id = s.id,
                        rating = s.user.ratingAvg, count = s.user.ratingCount,
                        selected = pickedStaff == s.id, isAll = false,
                        onClick = { pickedStaff = s.id; pickerOpen = false },
                    )
                }
            }
        }
    }
}

/**
 * Any key other than "all" and "hidden" is treated as a star count, so "2" gives "No 2-star
 * reviews".
 */
internal fun reviewsOwnerEmptyTitle(filter: String) = when (filter) {
    "all" -> "No ratings yet"; "hidden" -> "No hidden reviews"; else -> "No ${filter}-star reviews"
}

/**
 * All star filters share one generic message that points the user to another chip.
 */
internal fun reviewsOwnerEmptyText(filter: String) = when (filter) {
    "all" -> "Customers can rate a chat after it is resolved. Their reviews show up here."
    "hidden" -> "Reviews you hide are listed here, so you can bring them back."
    else -> "Pick another filter to see more reviews."
}

/** Tappable staff-picker row at the top of the screen. */
@Composable
private fun ReviewsStaffPickerRow(row: StaffRow?, onClick: () -> Unit) {
    // Modifier order matters here. The outer 16dp padding sits outside the shadow, clip and
    // clickable, so the margin is not tappable. The inner padding sits inside them, so it is part
    // of the tap target.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
            .aqShadow(AqElevation.E1, AqShapes.field)
            .clip(AqShapes.field).background(Aq.surface2)
            .clickable(role = Role.Button, onClickLabel = "Choose a staff member", onClick = onClick)
            .heightIn(min = 56.dp)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no resolved staff row, the tile matches the "All staff" label shown beside it.
        if (row == null) {
            AqIconTile(icon = AqIcons3.users, size = 36.dp)
        } else {
            // The avatar is seeded with the staff id, the same seed the sheet uses, so a staff
            // member looks the same in both places.
            AqAvatar(name = row.user.name, seed = row.id, size = 36.dp, url = row.user.avatarUrl)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text("Staff member", color = Aq.muted, style = AqType.caption)
            Text(
                row?.user?.name ?: "All staff",
                color = Aq.text, style = AqType.rowTitleStrong, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        // The chevron has no content description because the row's click label already describes
        // the action.
        Icon(AqIcons3.chevronDown, contentDescription = null, tint = Aq.muted, modifier = Modifier.size(20.dp))
    }
}

/**
 * One option row in the staff [AqBottomSheet], a single-choice list. The whole row
 * is the tap target; the radio only shows the current choice.
 */
@Composable
private fun ReviewsStaffOption(
    name: String, avatarUrl: String?, id: Long, rating: Double?, count: Int,
    selected: Boolean, isAll: Boolean, onClick: () -> Unit,
) {
    // Role.RadioButton plus the name as the click label lets accessibility services announce each
    // row as a selectable option.
    Row(
        Modifier.fillMaxWidth()
            .clickable(role = Role.RadioButton, onClickLabel = name, onClick = onClick)
            .heightIn(min = 60.dp) // tappable-height row
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The "All staff" row gets the users icon; staff rows get their avatar at the same 42dp
        // size.
        if (isAll) {
            AqIconTile(icon = AqIcons3.users, size = 42.dp)
        } else {
            AqAvatar(name = name, seed = id, size = 42.dp, url = avatarUrl)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(name, color = Aq.text, style = AqType.rowTitleStrong, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The rating line is shown only for real staff, with their average and count. The "All
            // staff" row has no rating of its own.
            if (!isAll) RatingLine(rating = rating, count = count)
        }
        AqRadio(selected) // tap is on the row
    }
}
