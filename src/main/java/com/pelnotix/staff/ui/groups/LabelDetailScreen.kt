/*
 * Shows one customer label with its members and lets staff add members, remove members, rename or
 * delete the label. LabelDetailScreen reads LabelDetailViewModel state and switches between an
 * error block, shimmer skeletons and the loaded list; its edit sheet and confirm dialogs forward
 * user choices back to that view model. A saveable picking flag swaps the whole body for
 * LabelPickerPanel, which keeps its own selection in LabelPickerViewModel. The panel hands the
 * chosen ids back through the detail view model's addMembers, whose completion callback closes the
 * picker. labelGroupedShape gives the member, picker and skeleton rows their inset-card corners.
 */
package com.pelnotix.staff.ui.groups

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Label
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelnotix.staff.app
import com.pelnotix.staff.data.Customer
import com.pelnotix.staff.data.CustomerGroup
import com.pelnotix.staff.data.CustomerRow
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.common.hexColor
import com.pelnotix.staff.ui.reviews.ReviewsDivider
import com.pelnotix.staff.ui.reviews.ReviewsErrorBlock
import com.pelnotix.staff.ui.reviews.ReviewsLoadMoreButton
import com.pelnotix.staff.ui.reviews.ReviewsRefreshBox
import com.pelnotix.staff.ui.reviews.ReviewsSnackHost
import com.pelnotix.staff.ui.reviews.ReviewsToastsEffect
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqAvatar
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqCheckCircle
import com.pelnotix.staff.ui.theme.AqDialog
import com.pelnotix.staff.ui.theme.AqEmptyState
import com.pelnotix.staff.ui.theme.AqIconButton
import com.pelnotix.staff.ui.theme.AqIllustration
import com.pelnotix.staff.ui.theme.AqPersonChip
import com.pelnotix.staff.ui.theme.AqPrimaryButton
import com.pelnotix.staff.ui.theme.AqSearchField
import com.pelnotix.staff.ui.theme.AqSecondaryButton
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqShimmerBlock
import com.pelnotix.staff.ui.theme.AqSectionHeader
import com.pelnotix.staff.ui.theme.AqTag
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqTopBar
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.theme.aqGlass
import com.pelnotix.staff.util.Fmt

/**
 * Customer label detail and member management on one screen: a header card with the label
 * name, customer count and the Add customers / Broadcast actions, followed by the members
 * listed as one inset-card list with a per-row remove action.
 *
 * "Add customers" swaps this screen's own body for an in-place picker panel (see
 * [LabelPickerPanel]) rather than pushing a second nav destination.
 */
@Composable
fun LabelDetailScreen(
    labelId: Long,
    onBack: () -> Unit,
    onOpenChat: (Long) -> Unit,
    onBroadcast: (Long) -> Unit,
    vm: LabelDetailViewModel = viewModel(),
) {
    val context = LocalContext.current
    val state by vm.state.collectAsStateWithLifecycle()
    // Kept with rememberSaveable so an open picker survives configuration changes. The holder
    // itself, not just its value, is passed to LabelEmptyItem, so that item reads and writes this
    // same flag.
    val pickingState = rememberSaveable { mutableStateOf(false) }
    var picking by pickingState
    // The edit, delete and remove dialog flags use plain remember, so they are not restored after
    // a configuration change.
    var showEdit by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var removing by remember { mutableStateOf<CustomerRow?>(null) }

    val snack = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // remember has no keys, so this permission check runs once while the screen stays in
    // composition. A null user hides Broadcast.
    val canBroadcast = remember {
        val user = context.app.store.user
        user != null && (user.canBroadcast || user.isOwner)
    }

    // Keyed on labelId, so the view model is started again if the screen is recomposed with a
    // different label.
    LaunchedEffect(labelId) { vm.start(labelId) }
    ReviewsToastsEffect(vm.toasts, snack)
    // Reruns whenever the deleted flag changes and leaves the screen only when it has become true.
    // A successful deleteGroup therefore navigates back without the dialog calling onBack itself.
    LaunchedEffect(state.deleted) { if (state.deleted) onBack() }

    // A group left over from another label id counts as not loaded. The screen then shows
    // skeletons or the error block instead of the wrong label.
    val group = state.group?.takeIf { it.id == labelId }

    // Enabled only while picking, so system back closes the picker. When the picker is closed,
    // back falls through to the normal navigation handler.
    BackHandler(enabled = picking) { picking = false }

    // The picker replaces this screen's body rather than pushing a second nav destination; the
    // system back gesture closes the picker (not leave the screen) while it's open.
    if (picking) {
        // The completion lambda passed to addMembers closes the picker. The view model decides
        // when to call it, so the panel stays open until then.
        LabelPickerPanel(
            labelId = labelId,
            busy = state.busy,
            onBack = { picking = false },
            onAdd = { ids -> vm.addMembers(ids) { picking = false } },
        )
        // Returning here skips the rest of the screen, including the edit sheet and both dialogs,
        // while the picker is shown.
        return
    }

    Box(Modifier.fillMaxSize().background(Aq.sand)) {
        Column(Modifier.fillMaxSize()) {
            // Until the group loads, the title falls back to "Label", there is no subtitle, and no
            // edit or delete actions are shown.
            AqTopBar(
                title = group?.name ?: "Label",
                onBack = onBack,
                subtitle = group?.let { labelsCustomersText(it.customersCount) },
                actions = {
                    if (group != null) {
                        // Clears any error left from an earlier save attempt before the sheet
                        // opens, so the sheet starts without an old message.
                        AqIconButton(AqIcons3.edit, "Edit label", onClick = {
                            vm.clearDialogError(); showEdit = true
                        })
                        AqIconButton(AqIcons3.trash, "Delete label", onClick = {
                            confirmDelete = true
                        })
                    }
                },
            )

            // Pull-to-refresh calls load(true). The retry in the error block calls load() with no
            // arguments.
            ReviewsRefreshBox(state.refreshing, onRefresh = { vm.load(true) }, modifier = Modifier.fillMaxSize()) {
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(top = 6.dp, bottom = 40.dp),
                ) {
                    when {
                        // The error block wins only when no group is loaded, an error exists and
                        // no load is running. During a retry the loading flag makes the screen
                        // fall through to the skeletons.
                        group == null && state.error != null && !state.loading -> item(key = "error") {
                            ReviewsErrorBlock(state.error, Icons.Outlined.Label, "Couldn’t load this label") {
                                vm.load()
                            }
                        }
                        group == null -> {
                            item(key = "skel-head") { LabelDetailHeadSkeleton() }
                            item(key = "skel-rows") { LabelDetailRowSkeleton() }
                        }
                        else -> {
                            item(key = "head") {
                                LabelHeaderCard(
                                    label = group,
                                    canBroadcast = canBroadcast,
                                    onAdd = { picking = true },
                                    onBroadcast = { onBroadcast(labelId) },
                                )
                            }
                            // The fixed string keys are separate from the numeric customer-id
                            // keys. Lazy list items therefore keep their identity across
                            // recompositions.
                            item(key = "section") { AqSectionHeader("MEMBERS") }
                            if (state.members.isEmpty()) {
                                item(key = "empty") { with(LabelEmptyItem(pickingState)) { Content() } }
                            } else {
                                // With three members, lastIndex is 2: row 0 gets rounded top
                                // corners, row 1 is square, and row 2 gets rounded bottom corners.
                                // Dividers appear under rows 0 and 1 only.
                                val lastIndex = state.members.lastIndex
                                // Keyed by customer id, and LazyColumn rejects duplicate keys, so
                                // each member row must carry a distinct customer id.
                                itemsIndexed(state.members, key = { _, row -> row.customer.id }) { index, row ->
                                    LabelMemberRow(
                                        row = row,
                                        shape = labelGroupedShape(index, lastIndex),
                                        showDivider = index < lastIndex,
                                        onOpenChat = LabelOpenChatAction(row, onOpenChat, scope, snack),
                                        onRemove = { removing = row },
                                    )
                                }
                                // The load-more button appears only below a non-empty member list,
                                // so an empty first page never offers paging.
                                if (state.hasMore) {
                                    item(key = "more") {
                                        ReviewsLoadMoreButton(state.loadingMore) { vm.loadMore() }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The snackbar host sits inside the outer Box, on top of the column. It is pinned to the
        // bottom and lifted above the navigation bar by navigationBarsPadding.
        ReviewsSnackHost(snack, modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding())
    }

    // The edit sheet is shown only while a group is loaded. Its onSave passes a callback that
    // closes the sheet when the view model invokes it.
    if (showEdit && group != null) {
        LabelEditSheet(
            title = "Edit label",
            confirmLabel = "Save",
            initialName = group.name,
            initialColor = group.color,
            busy = state.busy,
            error = state.dialogError,
            onSave = { name, color -> vm.rename(name, color) { showEdit = false } },
            onDismiss = { showEdit = false },
        )
    }

    // The confirm handler clears the flag before calling deleteGroup. Leaving the screen then
    // happens through the deleted-state effect above.
    if (confirmDelete && group != null) {
        AqDialog(
            onDismiss = { confirmDelete = false },
            title = "Delete this label?",
            body = "“${group.name}” is removed from every customer. " +
                "Your customers and chats stay as they are.",
            confirmLabel = "Delete",
            destructive = true,
            onConfirm = { confirmDelete = false; vm.deleteGroup() },
        )
    }

    // A non-null removing row means removal of that member is awaiting confirmation. Dismissing or
    // confirming both reset it to null.
    removing?.let { row ->
        AqDialog(
            onDismiss = { removing = null },
            title = "Remove this label?",
            body = "${row.customer.displayName} stays in your customer list. Only the label is taken off.",
            confirmLabel = "Remove",
            destructive = true,
            onConfirm = { removing = null; vm.removeMember(row) },
        )
    }
}

/**
 * Shape of row [index] in an inset grouped list whose last index is [last]: a lone row is fully
 * rounded, the first and last rows round their outer corners, middle rows stay square.
 */
fun labelGroupedShape(index: Int, last: Int): Shape = when {
    // A last index of 0 (one row) or -1 (no rows) gives full rounding. For example,
    // labelGroupedShape(0, 0) is a fully rounded 20dp card.
    last <= 0 -> RoundedCornerShape(20.dp)
    index == 0 -> RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp, bottomEnd = 0.dp, bottomStart = 0.dp)
    index == last -> RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomEnd = 20.dp, bottomStart = 20.dp)
    else -> RectangleShape
}

/**
 * Header card: label tile, the label name (up to two lines) and its customer count, then
 * "Add customers" and, for users who may broadcast, "Broadcast" side by side with equal weight.
 */
@Composable
internal fun LabelHeaderCard(
    label: CustomerGroup,
    canBroadcast: Boolean,
    onAdd: () -> Unit,
    onBroadcast: () -> Unit,
) {
    AqCard(verticalPadding = 18.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The label's stored color string is converted by hexColor and drawn as a 56-unit
            // tile, the same size as the skeleton tile.
            LabelTile(hexColor(label.color), 56)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    label.name,
                    style = AqType.titleSmall,
                    color = Aq.text,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(labelsCustomersText(label.customersCount), style = AqType.callout, color = Aq.muted)
            }
        }
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            AqSecondaryButton(
                text = "Add customers",
                onClick = onAdd,
                icon = AqIcons3.userPlus,
                modifier = Modifier.weight(1f),
            )
            // Broadcast is shown only when allowed and is disabled at zero customers. With one
            // allowed button, the secondary button takes the full row width through its weight.
            if (canBroadcast) {
                AqPrimaryButton(
                    text = "Broadcast",
                    onClick = onBroadcast,
                    enabled = label.customersCount > 0,
                    icon = AqIcons3.megaphone,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * Country (flag + name) joined to the online / last-seen status by " · ".
 */
fun labelPlaceLine(c: Customer): String = buildList {
    // trim drops the joining space when either the flag or the country name is empty. If both are
    // empty, no location part is added.
    val loc = "${Fmt.flag(c.countryCode)} ${c.countryName ?: ""}".trim()
    if (loc.isNotEmpty()) add(loc)
    // Online takes precedence over last seen. A parsed value of 0 or below adds no status. A
    // customer who is offline, has no country and has no timestamp yields an empty string.
    val lastSeen = Fmt.parseIso(c.lastSeenAt)
    when {
        c.online -> add("Online")
        lastSeen > 0 -> add("Last seen ${Fmt.ago(lastSeen)}")
    }
}.joinToString(" · ")

/**
 * One member row: avatar, name, country + status line, a "Blocked" tag when blocked, and a
 * trailing button that takes the label off the customer. Tapping the row opens the chat.
 */
@Composable
private fun LabelMemberRow(
    row: CustomerRow,
    shape: Shape,
    showDivider: Boolean,
    onOpenChat: () -> Unit,
    onRemove: () -> Unit,
) {
    val customer = row.customer
    // Horizontal padding comes before clip, so the card is inset 14dp from the list edge. The
    // background after clip takes the rounded shape.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp)
            .clip(shape)
            .background(Aq.surface2),
    ) {
        // clickable is applied before the inner padding, so the whole row, padding included, is
        // the tap target for opening the chat.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClickLabel = "Open chat", role = Role.Button, onClick = onOpenChat)
                .heightIn(min = 64.dp)
                .padding(start = 14.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AqAvatar(
                url = customer.avatarUrl,
                name = customer.displayName,
                seed = customer.id,
                size = 46.dp,
                online = customer.online,
                isGuest = customer.isGuest,
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    customer.displayName,
                    style = AqType.rowTitleStrong,
                    color = Aq.text,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The subtitle line is dropped entirely when labelPlaceLine is empty. Its color
                // turns to success whenever the customer is online.
                labelPlaceLine(customer).takeIf { it.isNotEmpty() }?.let {
                    Text(
                        it,
                        style = AqType.rowSubtitle,
                        color = if (customer.online) Aq.successText else Aq.muted,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            if (customer.blocked) AqTag("Blocked", tone = AqTone.Danger)
            AqIconButton(AqIcons3.userMinus, "Remove label from ${customer.displayName}", onClick = onRemove, tint = Aq.dangerText)
        }
        // The 72dp indent equals 14dp padding plus the 46dp avatar plus the 12dp spacer, so the
        // divider starts under the name text.
        if (showDivider) ReviewsDivider(startIndent = 72.dp)
    }
}

// ────────────────────────────── Picker panel ──────────────────────────────

/**
 * In-place multi-select panel for adding customers to the label: a search field, a
 * horizontally scrolling strip of the selected customers, an "Added" tag on rows that carry
 * the label already, and an explicit "Add N customers" confirm.
 */
@Composable
fun LabelPickerPanel(
    labelId: Long,
    busy: Boolean,
    onBack: () -> Unit,
    onAdd: (List<Long>) -> Unit,
    vm: LabelPickerViewModel = viewModel(),
) {
    // The picker keeps its own state, separate from the detail screen. Only busy and the
    // added-to-label check use values from the detail side.
    val state by vm.state.collectAsStateWithLifecycle()

    // start takes no label id. Keying on labelId only decides when the effect reruns.
    LaunchedEffect(labelId) { vm.start() }

    val count = state.selected.size
    // The chips come from the rows currently in the list, while the count uses every selected id.
    // For example, with three selected and a search showing one of them, the subtitle reads "3
    // selected" and only one chip is shown.
    val selectedRows = state.items.filter { state.selected.contains(it.customer.id) }

    Column(Modifier.fillMaxSize().background(Aq.sand)) {
        AqTopBar(
            title = "Add customers",
            subtitle = if (count == 0) "Choose who gets this label" else "$count selected",
            onBack = onBack,
        )

        // The query is read straight from the view model property, not from the collected state,
        // and each edit goes to onQueryChange.
        AqSearchField(
            value = vm.query,
            onValueChange = vm::onQueryChange,
            placeholder = "Search by name or country",
            modifier = Modifier.padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 8.dp),
        )

        // The chip strip scrolls horizontally and is omitted when no selected customer appears
        // among the loaded rows. Removing a chip toggles that id off.
        if (selectedRows.isNotEmpty()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                selectedRows.forEach { row ->
                    AqPersonChip(
                        name = row.customer.displayName,
                        avatarUrl = row.customer.avatarUrl,
                        seed = row.customer.id,
                        onRemove = { vm.toggle(row.customer.id) },
                    )
                }
            }
        }

        // weight(1f) gives the list all the height left over after the search and chips, which
        // keeps the confirm bar at the bottom.
        Box(Modifier.fillMaxWidth().weight(1f)) {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(top = 4.dp, bottom = 16.dp)) {
                when {
                    // Four skeleton rows are drawn inside one lazy item with square corners, not
                    // grouped card shapes.
                    state.loading -> item(key = "skel") {
                        repeat(4) { LabelPickerRowSkeleton() }
                    }
                    state.items.isEmpty() -> item(key = "empty") {
                        LabelPickerEmptyState(q = vm.query, onClear = { vm.onQueryChange("") })
                    }
                    else -> {
                        val lastIndex = state.items.lastIndex
                        itemsIndexed(state.items, key = { _, row -> row.customer.id }) { index, row ->
                            LabelPickRow(
                                row = row,
                                shape = labelGroupedShape(index, lastIndex),
                                showDivider = index < lastIndex,
                                added = row.customer.groups.any { it.id == labelId },
                                selected = row.customer.id in state.selected,
                                onClick = { vm.toggle(row.customer.id) },
                            )
                        }
                        if (state.hasMore) {
                            item(key = "more") { ReviewsLoadMoreButton(state.loadingMore) { vm.loadMore() } }
                        }
                    }
                }
            }
        }

        Box(
            Modifier
                .fillMaxWidth()
                .aqGlass(topBorder = true)
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            AqPrimaryButton(
                text = when (count) {
                    0 -> "Select customers"
                    1 -> "Add 1 customer"
                    else -> "Add $count customers"
                },
                onClick = { onAdd(state.selected.toList()) },
                enabled = count > 0,
                loading = busy,
                icon = AqIcons3.userPlus,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * One picker row: tappable; [added] rows are disabled and show an "Added" tag, everything
 * else toggles selection with a trailing check-circle indicator.
 */
@Composable
private fun LabelPickRow(
    row: CustomerRow,
    shape: Shape,
    showDivider: Boolean,
    added: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val customer = row.customer
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp)
            .clip(shape)
            .background(if (selected) Aq.accentSofter else Aq.surface2),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(enabled = !added, onClickLabel = customer.displayName, role = Role.Checkbox, onClick = onClick)
                .heightIn(min = 64.dp)
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AqAvatar(
                url = customer.avatarUrl,
                name = customer.displayName,
                seed = customer.id,
                size = 46.dp,
                online = customer.online,
                isGuest = customer.isGuest,
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    customer.displayName,
                    style = AqType.rowTitleStrong,
                    color = Aq.text,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                "${Fmt.flag(customer.countryCode)} ${customer.countryName ?: ""}".trim()
                    .takeIf { it.isNotEmpty() }?.let {
                        // Only country text is shown here. Unlike member rows, no online or
                        // last-seen status and no blocked tag appear.
                        Text(it, style = AqType.rowSubtitle, color = Aq.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
            }
            Spacer(Modifier.width(8.dp))
            // An added row shows a neutral "Added" tag where other rows show the check circle
            // reflecting selection.
            if (added) {
                AqTag("Added", tone = AqTone.Neutral)
            } else {
                AqCheckCircle(selected)
            }
        }
        // Same 72dp indent as member rows, since the padding, avatar and spacer sizes match.
        if (showDivider) ReviewsDivider(startIndent = 72.dp)
    }
}

/** The header card's outline in shimmer while the label loads. */
@Composable
private fun LabelDetailHeadSkeleton() {
    // Mirrors the header card's layout: a 56dp tile, two text bars at 60% and 35% width, and one
    // full-width 44dp bar standing in for the buttons.
    AqCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AqShimmerBlock(Modifier.size(56.dp), AqShapes.tile)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                AqShimmerBlock(Modifier.fillMaxWidth(0.6f).height(18.dp))
                Spacer(Modifier.height(8.dp))
                AqShimmerBlock(Modifier.fillMaxWidth(0.35f).height(12.dp))
            }
        }
        Spacer(Modifier.height(16.dp))
        AqShimmerBlock(Modifier.fillMaxWidth().height(44.dp), AqShapes.field)
    }
}

/** Three member rows in shimmer, as one inset card. */
@Composable
private fun LabelDetailRowSkeleton() {
    Column(Modifier.padding(top = 16.dp)) {
        // Passing last = 2 gives the three rows top-rounded, square and bottom-rounded shapes,
        // matching a loaded three-member list.
        repeat(3) { i -> LabelSkeletonRow(labelGroupedShape(i, 2)) }
    }
}

/** A picker row's outline in shimmer. */
@Composable
private fun LabelPickerRowSkeleton() = LabelSkeletonRow(RectangleShape)

/**
 * Reproduces a member row's geometry: 14dp outer inset, clip and surface fill, at least 64dp
 * height, and a 46dp circle with two text bars.
 */
@Composable
private fun LabelSkeletonRow(shape: Shape) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp)
            .clip(shape)
            .background(Aq.surface2)
            .heightIn(min = 64.dp)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AqShimmerBlock(Modifier.size(46.dp), CircleShape)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            AqShimmerBlock(Modifier.fillMaxWidth(0.5f).height(14.dp))
            Spacer(Modifier.height(8.dp))
            AqShimmerBlock(Modifier.fillMaxWidth(0.3f).height(12.dp))
        }
    }
}

/** No picker rows: a search that matches nobody (with a way to clear it), or no customers at all. */
@Composable
private fun LabelPickerEmptyState(q: String, onClear: () -> Unit) {
    // A query of only spaces counts as no search and falls to the no-customers message. A real
    // query is shown trimmed inside the quotes.
    if (q.isNotBlank()) {
        AqEmptyState(
            AqIllustration.EmptySearch,
            "Nothing matches \u201c${q.trim()}\u201d",
            "Try another word, a name, or a country.",
            actionLabel = "Clear search",
            onAction = onClear,
        )
    } else {
        AqEmptyState(
            AqIllustration.EmptyChats,
            "No customers yet",
            "Share your chat link. Everyone who opens it shows up here.",
        )
    }
}
