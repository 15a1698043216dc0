/*
 * Shows one platform business to an admin and sends every management action through
 * AdminBusinessViewModel. AdminBusinessScreen hands the id to AdminBusinessContent, which binds
 * the model to that id, collects its state and toast stream, and keeps local flags that decide
 * which sheet or dialog is open. AdminBusinessBody only reads a PlatformBusiness and reports taps
 * through callbacks. Turning a business off or changing chat privacy first sets a flag, and only
 * the confirm dialog then calls the model. The edit sheet checks its fields before it calls save.
 * The password dialog moves to its reveal phase once the model's state carries the new password.
 */
package com.pelnotix.staff.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelnotix.staff.data.Links
import com.pelnotix.staff.data.PlatformBusiness
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqAvatar
import com.pelnotix.staff.ui.theme.AqBottomSheet
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqDestructiveButton
import com.pelnotix.staff.ui.theme.AqDialog
import com.pelnotix.staff.ui.theme.AqDisclosure
import com.pelnotix.staff.ui.theme.AqDisclosureBody
import com.pelnotix.staff.ui.theme.AqHaptics
import com.pelnotix.staff.ui.theme.AqHeroHeader
import com.pelnotix.staff.ui.theme.AqIconButton
import com.pelnotix.staff.ui.theme.AqIconTile
import com.pelnotix.staff.ui.theme.AqListRow
import com.pelnotix.staff.ui.theme.AqNotice
import com.pelnotix.staff.ui.theme.AqPrimaryButton
import com.pelnotix.staff.ui.theme.AqSectionHeader
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqShimmerBlock
import com.pelnotix.staff.ui.theme.AqSnackbarHost
import com.pelnotix.staff.ui.theme.AqTag
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.theme.aqGlass

// The business detail screen: stats, owner, status and the management
// actions, with bottom sheets and dialogs for forms and a sticky top bar.

@Composable
fun AdminBusinessScreen(businessId: Long, onBack: () -> Unit) {
    // The public entry point takes only the id and the back action; the view model comes from the
    // default argument of AdminBusinessContent.
    AdminBusinessContent(businessId, onBack)
}

/**
 * Holds the screen-level state. The opt-in is needed for PullToRefreshBox. viewModel() returns the
 * instance scoped to the nearest ViewModelStoreOwner, so recompositions and a change of businessId
 * reuse the same model, and bind is what points it at a new id.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AdminBusinessContent(
    businessId: Long,
    onBack: () -> Unit,
    model: AdminBusinessViewModel = viewModel(),
) {
    val view = LocalView.current
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so a
    // backgrounded screen does not keep reading state.
    val state by model.state.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    // The same scroll state drives the Column below and the top bar threshold. scroll.value is in
    // pixels, and derivedStateOf only notifies readers when the comparison flips: at 159 px
    // scrolled is false, at 161 px it is true, and the pixels in between cause no recomposition of
    // the bar.
    val scroll = rememberScrollState()
    // The top bar joins content once the hero leaves the screen.
    val scrolled by remember { derivedStateOf { scroll.value > 160 } }

    // Keyed on businessId: bind runs once per id and runs again if the screen is shown with a
    // different id, not on every recomposition.
    LaunchedEffect(businessId) { model.bind(businessId) }
    // Keyed on Unit, so one collector lives as long as this composable. showSnackbar suspends
    // until the snackbar is dismissed or times out, so the next toast is not collected before the
    // current one is gone.
    LaunchedEffect(Unit) {
        model.toasts.collect { snackbarHostState.showSnackbar(it) }
    }

    // These flags use remember, not rememberSaveable, so an open sheet or dialog is closed again
    // if the activity is recreated.
    var editing by remember { mutableStateOf(false) }
    var resettingPassword by remember { mutableStateOf(false) }
    var confirmDeactivate by remember { mutableStateOf(false) }
    // null means no privacy confirmation is open; true or false is the value the switch asked for,
    // which the confirm dialog then sends to the model.
    var pendingPrivacy by remember { mutableStateOf<Boolean?>(null) }
    // Show the loaded entry only while it matches the requested id; it
    // can still hold the previous business's data.
    val business = state.business?.takeIf { it.id == businessId }

    // Children of this Box are drawn in order, so the top bar sits over the scrolling content and
    // the snackbar over both. imePadding lifts the whole stack above the keyboard.
    Box(Modifier.fillMaxSize().background(Aq.sand).imePadding()) {
        // The refresh indicator follows state.refreshing, not the gesture, so it stays visible
        // until the model clears the flag.
        PullToRefreshBox(
            isRefreshing = state.refreshing,
            onRefresh = { AqHaptics.tap(view); model.refresh() },
            modifier = Modifier.fillMaxSize(),
        ) {
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(scroll),
            ) {
                AqHeroHeader {
                    // When business is null, the elvis branch emits the skeleton and returns from
                    // the AqHeroHeader lambda, so AdminBusinessHero is never called with a missing
                    // business.
                    AdminBusinessHero(business = business ?: return@AqHeroHeader AdminBusinessHeroSkeleton())
                }
                if (business == null) {
                    val loadError = state.error
                    // The error view appears only once loading has stopped. A retry that sets
                    // loading back to true shows the skeletons again, even if the old error is
                    // still in state.
                    if (loadError != null && !state.loading) {
                        AdminErrorState(
                            title = "Could not load this business",
                            message = loadError,
                            onRetry = { model.load() },
                            modifier = Modifier.padding(top = 24.dp),
                        )
                    } else {
                        // First load or a refresh with no data yet.
                        AdminCardSkeleton(height = 92.dp)
                        AdminCardSkeleton(height = 150.dp)
                        AdminCardSkeleton(height = 200.dp)
                    }
                } else {
                    // Edit and password clear the model's dialog state before opening, so an error
                    // or revealed password left over from a previous open does not show. Turning
                    // off goes through a confirm dialog, while turning on calls the model at once.
                    AdminBusinessBody(
                        business = business,
                        switching = state.switching,
                        onEdit = { model.clearDialog(); editing = true },
                        onPassword = { model.clearDialog(); resettingPassword = true },
                        onDeactivate = { confirmDeactivate = true },
                        onActivate = { model.setActive(true) },
                        privacyBusy = state.privacyBusy,
                        onPrivacy = { pendingPrivacy = it },
                    )
                    // The fixed gap plus a spacer sized to the navigation bar inset let the last
                    // line scroll clear of the system bar.
                    Spacer(Modifier.height(28.dp))
                    Spacer(Modifier.navigationBarsPadding())
                }
            }
        }
        // Sticky top bar: transparent over the hero, glass once content
        // scrolls under it, with the business name joining in once
        // scrolled.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .then(if (scrolled) Modifier.aqGlass(topBorder = false, bottomBorder = true) else Modifier)
                .windowInsetsPadding(WindowInsets.statusBars)
                .heightIn(min = 56.dp)
                .padding(start = 2.dp, end = 4.dp),
        ) {
            // Three tints: accent once scrolled over the glass bar, the on-hero colour while over
            // a hero header, and plain text when hero headers are off.
            AqIconButton(
                icon = AqIcons3.back,
                contentDescription = "Back",
                onClick = onBack,
                tint = if (scrolled) Aq.accentText else if (Aq.heroHeaders) Aq.onHero else Aq.text,
            )
            Spacer(Modifier.width(2.dp))
            // The name stays empty until scrolled, because the hero already shows it. weight(1f)
            // still takes the free width, which pushes the edit button to the end either way.
            Text(
                text = if (scrolled) business?.name.orEmpty() else "",
                color = Aq.text,
                style = AqType.headline,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // The edit button appears only for a loaded business, matching the condition that
            // opens the edit sheet below.
            val loaded = business
            if (loaded != null) {
                AqIconButton(
                    icon = AqIcons3.edit,
                    contentDescription = "Edit business",
                    onClick = { model.clearDialog(); editing = true },
                    tint = if (scrolled) Aq.accentText else if (Aq.heroHeaders) Aq.onHero else Aq.text,
                )
            }
        }
        // Messages from the view model show as a snackbar.
        AqSnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 12.dp),
        )
    }

    // Both the flag and a loaded business are needed. If business turns null while editing is
    // true, the sheet leaves and comes back when data returns. The sheet closes only when the
    // model invokes the lambda passed to save, so a failed save leaves it open with its errors.
    if (editing && business != null) {
        // The sheet cannot be closed while a save is in flight.
        AdminBusinessEditSheet(
            business = business,
            busy = state.dialogBusy,
            error = state.dialogError,
            fieldErrors = state.fieldErrors,
            onSave = { name, ownerName, ownerEmail ->
                model.save(name, ownerName, ownerEmail) { editing = false }
            },
            onCancel = { if (!state.dialogBusy) editing = false },
        )
    }
    // state.shownPassword picks the dialog's phase. onClose lowers the flag and clears the model's
    // dialog state, so the next open starts again at the set-password phase.
    if (resettingPassword && business != null) {
        AdminOwnerPasswordDialog(
            business = business,
            busy = state.dialogBusy,
            error = state.dialogError,
            shownPassword = state.shownPassword,
            onReset = { model.resetPassword(it) },
            onClose = { resettingPassword = false; model.clearDialog() },
        )
    }
    // Confirm lowers the flag before calling setActive(false), so the dialog closes at once and
    // progress shows through state.switching on the access button.
    if (confirmDeactivate && business != null) {
        AdminConfirmDialog(
            title = "Turn off ${business.name}?",
            message = "The owner and all staff are signed out and cannot sign in. " +
                "Customers can no longer open their chat links.",
            confirmLabel = "Turn off",
            destructive = true,
            onConfirm = { confirmDeactivate = false; model.setActive(false) },
            onDismiss = { confirmDeactivate = false },
        )
    }
    // Dismissing only clears pendingPrivacy. The switch reads business.chatPrivacy, so it stays on
    // the old value unless a confirmed change comes back in the model's state.
    pendingPrivacy?.let { enabling ->
        if (business != null) {
            AdminConfirmDialog(
                title = adminChatPrivacyConfirmTitle(enabling, business.name),
                message = adminChatPrivacyConfirmBody(enabling),
                confirmLabel = if (enabling) "Make private" else "Turn off",
                onConfirm = { pendingPrivacy = null; model.setChatPrivacy(enabling) },
                onDismiss = { pendingPrivacy = null },
            )
        }
    }
}

/**
 * Emits its sections straight into the caller's scrolling Column and holds no state of its own.
 * Every change leaves through a callback, and the busy flags only disable or animate the controls.
 */
@Composable
private fun AdminBusinessBody(
    business: PlatformBusiness,
    switching: Boolean,
    onEdit: () -> Unit,
    onPassword: () -> Unit,
    onDeactivate: () -> Unit,
    onActivate: () -> Unit,
    privacyBusy: Boolean = false,
    onPrivacy: (Boolean) -> Unit = {},
) {
    val context = LocalContext.current

    // The danger notice appears only for a turned-off business, above the stats.
    if (!business.isActive) {
        Box(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
            // When adminDate returns an empty string, the notice falls back to "Turned off. " with
            // no date.
            val deactivatedAt = adminDate(business.deactivatedAt)
            AqNotice(
                text = (if (deactivatedAt.isNotEmpty()) "Turned off since $deactivatedAt. "
                           else "Turned off. ") +
                    "The owner and staff cannot sign in and customers cannot open their chat links.",
                danger = true,
            )
        }
    }
    // Stat snapshot.
    AqCard(Modifier.adminEnter(1), horizontalPadding = 16.dp, verticalPadding = 12.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AdminMiniStat("Staff", adminCount(business.staffCount), Modifier.weight(1f))
            AdminStatDivider()
            // The pending count turns to warning text when any staff wait: 0 stays in normal text,
            // 1 or more is highlighted, matching the "waiting" tag in the hero.
            AdminMiniStat(
                "Waiting approval",
                adminCount(business.pendingStaff),
                Modifier.weight(1f),
                if (business.pendingStaff > 0) Aq.warningText else Aq.text,
            )
            AdminStatDivider()
            AdminMiniStat("Customers", adminCount(business.customersCount), Modifier.weight(1f))
        }
    }

    AqSectionHeader(title = "Activity")
    AqCard(Modifier.adminEnter(2), horizontalPadding = 16.dp, verticalPadding = 12.dp) {
        // Business activity passes "Never" as the fallback text, while the owner line below passes
        // an empty string so it can test for it.
        AdminInfoLine("Last active", adminAgo(business.lastActiveAt, "Never"), icon = AqIcons3.clock)
        // An empty date shows as an en dash instead of a blank value.
        AdminInfoLine(
            label = "Created",
            value = adminDate(business.createdAt).ifEmpty { "\u2013" },
            icon = AqIcons3.calendar,
        )
        AdminInfoLine(
            label = "Staff subscription",
            value = if (business.subscriptionEnabled) "On" else "Off",
            icon = AqIcons3.key,
        )
        AdminInfoLine(
            label = "Status",
            value = if (business.isActive) "Active" else "Turned off",
            icon = AdminGlyphs.power,
            emphasize = !business.isActive,
        )
    }

    AqSectionHeader(title = "Owner")
    // A null owner changes three places: this card shows the no-owner row, the reset-password row
    // is left out, and the edit sheet hides the owner fields.
    val owner = business.owner
    AqCard(Modifier.adminEnter(3), horizontalPadding = 16.dp, verticalPadding = 12.dp) {
        if (owner == null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AqIconTile(icon = AqIcons3.userX, tone = AqTone.Warning, size = 40.dp)
                Spacer(Modifier.width(12.dp))
                Text(
                    "This business has no owner account.",
                    color = Aq.muted,
                    style = AqType.callout,
                    modifier = Modifier.weight(1f),
                )
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AqAvatar(url = owner.avatarUrl, name = owner.name, seed = owner.id, size = 48.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        owner.name,
                        color = Aq.text,
                        style = AqType.rowTitleStrong,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        owner.email,
                        color = Aq.muted,
                        style = AqType.rowSubtitle,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The empty fallback works as a marker: empty means "Not active yet", anything
                    // else is prefixed with "Active".
                    val active = adminAgo(owner.lastActiveAt, "")
                    Text(
                        text = if (active.isEmpty()) "Not active yet" else "Active $active",
                        color = Aq.textMuted,
                        style = AqType.caption,
                        maxLines = 1,
                    )
                }
                // Copying uses the context read at the top of this composable.
                AqIconButton(
                    icon = AqIcons3.copy,
                    contentDescription = "Copy owner email",
                    onClick = { adminCopy(context, "Owner email", owner.email) },
                    tint = Aq.accentText,
                )
            }
        }
    }

    AqSectionHeader(title = "Manage")
    AqCard(horizontalPadding = 16.dp, verticalPadding = 8.dp) {
        AqListRow(
            icon = AqIcons3.edit,
            title = "Business and owner details",
            subtitle = "Business name, owner name and email",
            onClick = onEdit,
        )
        // Resetting a password needs an owner account, so the row is only offered when one exists.
        if (owner != null) {
            AqListRow(
                icon = AqIcons3.key,
                title = "Reset owner password",
                subtitle = "This signs the owner out of the app and the website.",
                onClick = onPassword,
            )
        }
    }

    AqSectionHeader(title = "Chat privacy")
    // Switching hands the new value to onPrivacy, which asks for confirmation.
    AqCard(Modifier.adminEnter(4), horizontalPadding = 16.dp, verticalPadding = 8.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Private chats",
                color = Aq.text,
                style = AqType.rowTitleStrong,
                modifier = Modifier.weight(1f),
            )
            // checked is bound to the stored value and onCheckedChange does not change it here, so
            // the switch does not move on tap; it moves only when the model reports a new
            // chatPrivacy. It is disabled while a privacy change is in flight.
            Switch(
                checked = business.chatPrivacy,
                onCheckedChange = onPrivacy,
                enabled = !privacyBusy,
            )
        }
    }
    AqCard(horizontalPadding = 16.dp, verticalPadding = 12.dp) {
        AqDisclosure(
            title = "How chat privacy works",
            content = { AqDisclosureBody(ADMIN_CHAT_PRIVACY_COPY) },
        )
    }

    AqSectionHeader(title = "Business access")
    AqCard(horizontalPadding = 16.dp) {
        // Exactly one of the two actions is shown, chosen by isActive. Both buttons are disabled
        // and show loading while switching, and turning off still goes through the confirm dialog
        // in the caller.
        if (business.isActive) {
            Text("Turn off business", color = Aq.text, style = AqType.headline)
            Spacer(Modifier.height(4.dp))
            Text(
                "The owner and all staff are signed out and cannot sign in. " +
                    "Customers can no longer open their chat links. " +
                    "Nothing is deleted; you can turn it on again.",
                color = Aq.muted,
                style = AqType.callout,
            )
            Spacer(Modifier.height(14.dp))
            AqDestructiveButton(
                text = "Turn off business",
                onClick = onDeactivate,
                modifier = Modifier.fillMaxWidth(),
                icon = AdminGlyphs.power,
                enabled = !switching,
                loading = switching,
            )
        } else {
            Text("This business is turned off", color = Aq.text, style = AqType.headline)
            Spacer(Modifier.height(4.dp))
            Text(
                "Turn it on to let the owner and staff sign in again. " +
                    "Their accounts and chats are unchanged.",
                color = Aq.muted,
                style = AqType.callout,
            )
            Spacer(Modifier.height(14.dp))
            AqPrimaryButton(
                text = "Turn business on",
                onClick = onActivate,
                modifier = Modifier.fillMaxWidth(),
                icon = AdminGlyphs.power,
                enabled = !switching,
                loading = switching,
            )
        }
    }

    Spacer(Modifier.height(4.dp))
    // removePrefix leaves the string unchanged when the prefix is absent, so at most the leading
    // scheme is dropped and the rest of the site address is shown as is.
    Text(
        text = "Business ID ${business.id} \u00b7 " +
            Links.website.removePrefix("https://").removePrefix("http://"),
        color = Aq.textMuted,
        style = AqType.caption,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
    )
}

// --- Hero --------------------------------------------------------------

// Platform hero: emblem, name and status tags.
@Composable
internal fun AdminBusinessHero(business: PlatformBusiness) {
    // Shown inside the hero header; adminEnter gets index 0 here and 1 to 4 on the body cards.
    Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp).adminEnter(0), horizontalAlignment = Alignment.CenterHorizontally) {
        // The url is null, so the avatar is built from the name, with the id as seed.
        AqAvatar(
            url = null,
            name = business.name,
            seed = business.id,
            size = 88.dp,
            squircle = true,
        )
        Spacer(Modifier.height(12.dp))
        // A blank name falls back to the id: a business with id 42 and a blank name reads
        // "Business 42".
        Text(
            text = business.name.ifBlank { "Business ${business.id}" },
            color = if (Aq.heroHeaders) Aq.onHero else Aq.text,
            style = AqType.titleMedium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(2.dp))
        // An empty date from adminDate turns the subtitle into the plain word "Business".
        val created = adminDate(business.createdAt)
        Text(
            text = if (created.isNotEmpty()) "Created $created" else "Business",
            color = if (Aq.heroHeaders) Aq.onHeroMuted else Aq.muted,
            style = AqType.callout,
            maxLines = 1,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(10.dp))
        // The status tag is always shown; subscription, privacy and pending tags are added only
        // when they apply.
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AdminStatusTag(active = business.isActive)
            if (business.subscriptionEnabled) {
                AqTag(text = "Subscription on", tone = AqTone.Info)
            }
            if (business.chatPrivacy) {
                AdminPrivacyChip()
            }
            if (business.pendingStaff > 0) {
                AqTag(text = "${business.pendingStaff} waiting", tone = AqTone.Warning)
            }
        }
    }
}

/**
 * Placeholder while no business matches the id. Its blocks follow the hero: an 88 dp circle for
 * the avatar, then bars for the name, the subtitle and a pill for the tag row.
 */
@Composable
internal fun AdminBusinessHeroSkeleton() {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        AqShimmerBlock(Modifier.size(88.dp), CircleShape)
        Spacer(Modifier.height(14.dp))
        AqShimmerBlock(Modifier.width(180.dp).height(22.dp))
        Spacer(Modifier.height(8.dp))
        AqShimmerBlock(Modifier.width(140.dp).height(14.dp))
        Spacer(Modifier.height(14.dp))
        AqShimmerBlock(Modifier.width(160.dp).height(20.dp), shape = AqShapes.pill)
    }
}

// --- Edit sheet --------------------------------------------------------

@Composable
private fun AdminBusinessEditSheet(
    business: PlatformBusiness,
    busy: Boolean,
    error: String?,
    fieldErrors: Map<String, String>,
    onSave: (name: String, ownerName: String, ownerEmail: String) -> Unit,
    onCancel: () -> Unit,
) {
    // The fields are seeded from business once, when the sheet enters composition. remember has no
    // key, so a refresh that changes the business while the sheet is open does not overwrite what
    // the admin typed.
    val owner = business.owner
    var name by remember { mutableStateOf(business.name) }
    var ownerName by remember { mutableStateOf(owner?.name.orEmpty()) }
    var ownerEmail by remember { mutableStateOf(owner?.email.orEmpty()) }
    // Local validation errors take precedence over the server's field
    // errors passed in through fieldErrors.
    var localErrors by remember { mutableStateOf<Map<String, String>>(emptyMap()) }

    AqBottomSheet(onDismiss = onCancel, title = "Edit business") {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .imePadding(),
        ) {
            // Newlines are stripped and input is cut to 80 characters, so pasting 100 characters
            // keeps the first 80.
            AdminTextField(
                value = name,
                onValueChange = { name = it.replace("\n", "").take(80) },
                label = "Business name",
                leadingIcon = AdminGlyphs.building,
                error = localErrors["name"] ?: fieldErrors["name"],
                enabled = !busy,
                capitalization = KeyboardCapitalization.Words,
                maxLength = 80,
            )
            // Without an owner these fields are not shown. Save still passes ownerName and
            // ownerEmail, which then stay empty strings from orEmpty.
            if (owner != null) {
                Spacer(Modifier.height(12.dp))
                AdminTextField(
                    value = ownerName,
                    onValueChange = { ownerName = it.replace("\n", "").take(60) },
                    label = "Owner name",
                    leadingIcon = AqIcons3.user,
                    error = localErrors["owner_name"] ?: fieldErrors["owner_name"],
                    enabled = !busy,
                    capitalization = KeyboardCapitalization.Words,
                    maxLength = 60,
                )
                Spacer(Modifier.height(12.dp))
                // Spaces are stripped as well as newlines and input is cut to 190 characters.
                // Unlike the other two fields, no maxLength is passed here.
                AdminTextField(
                    value = ownerEmail,
                    onValueChange = { ownerEmail = it.replace("\n", "").replace(" ", "").take(190) },
                    label = "Owner email",
                    leadingIcon = AqIcons3.mail,
                    error = localErrors["owner_email"] ?: fieldErrors["owner_email"],
                    hint = "The owner signs in with this email.",
                    enabled = !busy,
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Done,
                )
            }
            if (error != null) {
                Spacer(Modifier.height(10.dp))
                AqNotice(text = error, danger = true)
            }
            Spacer(Modifier.height(16.dp))
            // Checks run on trimmed text: " A " trims to "A", length 1, and gets the name error.
            // The map keys match the server's field names, so local and server errors fill the
            // same field. localErrors is replaced on every press, so fixed fields lose their
            // message. Once it is empty, server fieldErrors show again and onSave gets trimmed
            // values.
            AqPrimaryButton(
                text = "Save",
                onClick = {
                    val errors = buildMap {
                        if (name.trim().length < 2) put("name", "Enter the business name (at least 2 characters).")
                        if (owner != null) {
                            if (ownerName.trim().length < 2) put("owner_name", "Enter the owner's name (at least 2 characters).")
                            if (!adminLooksLikeEmail(ownerEmail)) put("owner_email", "Enter a valid email address.")
                        }
                    }
                    localErrors = errors
                    if (errors.isEmpty()) onSave(name.trim(), ownerName.trim(), ownerEmail.trim())
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                loading = busy,
                icon = AqIcons3.check,
            )
            Spacer(Modifier.height(8.dp))
        }
    }
}

// --- Owner password reset ----------------------------------------------

// Two phases in one dialog: reset (set a new password) and, once the
// server reports success, reveal it once so the platform admin can hand
// it to the owner.
@Composable
private fun AdminOwnerPasswordDialog(
    business: PlatformBusiness,
    busy: Boolean,
    error: String?,
    shownPassword: String?,
    onReset: (password: String) -> Unit,
    onClose: () -> Unit,
) {
    // The dialog holds two pieces of state. password is seeded with adminRandomPassword(12) when
    // the dialog enters composition, and closing removes the dialog, so each open starts with a
    // fresh one.
    val context = LocalContext.current
    val owner = business.owner
    var password by remember { mutableStateOf(adminRandomPassword(12)) }
    var localError by remember { mutableStateOf<String?>(null) }

    // The phase follows the model's shownPassword, not local state, and phase 2 stays until
    // onClose. In phase 2, Copy does not call onClose, so the dialog stays open after copying.
    if (shownPassword == null) {
        // Phase 1: set the new password.
        AqDialog(
            onDismiss = { if (!busy) onClose() },
            title = "Reset owner password",
            body = "Set a new password for ${owner?.name ?: "the owner"}. This signs the owner out of the app and the website.",
            confirmLabel = "Reset password",
            onConfirm = {
                if (busy) return@AqDialog
                localError = when {
                    // Confirm returns early while busy. Lengths 8 to 200 are accepted: 7
                    // characters gets the first message, 201 the second, and only a null
                    // localError lets onReset run.
                    password.length < 8 -> "Use at least 8 characters."
                    password.length > 200 -> "Use at most 200 characters."
                    else -> null
                }
                if (localError == null) onReset(password)
            },
            confirmEnabled = !busy,
            busy = busy,
        ) {
            // A local length error is shown in place of the server error until the next confirm
            // clears it.
            AdminNewPasswordField(
                value = password,
                onValueChange = { password = it },
                error = localError ?: error,
                enabled = !busy,
                label = "New password",
            )
        }
    } else {
        // Phase 2: the server changed it; the password is shown only now.
        AqDialog(
            onDismiss = onClose,
            title = "Password changed",
            body = "The owner was signed out of the app and the website. " +
                "This password is shown only now: copy it and share it with the owner yourself.",
            confirmLabel = "Copy login details",
            onConfirm = {
                adminCopy(
                    ctx = context,
                    label = "Login details",
                    text = adminLoginDetails(
                        businessName = business.name,
                        email = owner?.email.orEmpty(),
                        password = shownPassword,
                        signInUrl = Links.website + "/login",
                    ),
                )
            },
            dismissLabel = "Done",
        ) {
            // Without an owner only the password tile is shown, and the copied login details carry
            // an empty email.
            if (owner != null) {
                AdminSecretTile(label = "Email", value = owner.email)
                Spacer(Modifier.height(10.dp))
            }
            // The password comes from the model's state, which the caller clears on close, so the
            // reveal cannot be reopened later.
            AdminSecretTile(label = "New password", value = shownPassword)
        }
    }
}
