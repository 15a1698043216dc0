/*
 * Builds the owner's detail page for one staff account in Jetpack Compose and sends every action
 * on it to a StaffDetailViewModel. The screen binds the view model to staffId and renders its
 * lifecycle-aware state. Local remembered flags decide which dialog, sheet or photo viewer is
 * open. The account dialogs share the state's dialogBusy and dialogError fields, the subscription
 * overlays read subBusy, and several dialogs close only when the view model calls back after a
 * save. A scroll-driven top bar, a snackbar fed by the view model's toast flow and private
 * composables for the hero, tiles, dialogs and subscription card complete the page, with
 * module-level helpers for the role label and the share intent.
 */
package com.pelnotix.staff.ui.owner

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import com.pelnotix.staff.data.Team
import com.pelnotix.staff.ui.theme.AqAvatar
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelnotix.staff.data.Links
import com.pelnotix.staff.data.StaffRow
import com.pelnotix.staff.data.User
import com.pelnotix.staff.ui.common.AqIcons
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.common.ratingText
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqHeroHeader
import com.pelnotix.staff.ui.theme.AqIconButton
import com.pelnotix.staff.ui.theme.AqIconTile
import com.pelnotix.staff.ui.theme.AqListRow
import com.pelnotix.staff.ui.theme.AqPrimaryButton
import com.pelnotix.staff.ui.theme.AqSectionHeader
import com.pelnotix.staff.ui.theme.AqSnackbarHost
import com.pelnotix.staff.ui.theme.AqTextField
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.theme.aqGlass
import com.pelnotix.staff.ui.thread.PhotoViewer
import androidx.compose.material3.Icon
import androidx.compose.ui.semantics.Role
import com.pelnotix.staff.ui.theme.AqHaptics
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqShimmerBlock
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import com.pelnotix.staff.ui.theme.AqDialog
import com.pelnotix.staff.ui.theme.AqGhostButton
import com.pelnotix.staff.data.StaffSubscriptionState
import com.pelnotix.staff.ui.theme.AqNotice
import com.pelnotix.staff.ui.theme.AqSecondaryButton

// === helpers (module-level private) ============================================

private fun staffRole(
    user: com.pelnotix.staff.data.User,
    loadedTeams: TeamsByUser?,
    owner: Boolean,
    active: Boolean = true,
): String = when {
    // The cases are checked in order, so owner wins over disabled and disabled wins over any team
    // case; owned teams win over admin teams, e.g. both lists non-empty gives "Sub admin". When
    // loadedTeams is null both team cases are skipped, so owner=false, active=true,
    // loadedTeams=null gives "Staff".
    owner -> "Owner"
    !active -> "Disabled"
    loadedTeams != null && loadedTeams.ownedTeams.isNotEmpty() -> "Sub admin"
    loadedTeams != null && loadedTeams.adminTeams.isNotEmpty() -> "Group admin"
    else -> "Staff"
}

/**
 * Starts an ACTION_SEND intent whose plain text has the form "name: url", so the receiving app
 * gets the link together with whose link it is.
 */
private fun shareStaffLink(
    context: Context,
    user: User,
    url: String,
) {
    context.startActivity(
        Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, "${user.name}: $url")
        },
    )
}

// === composables ================================================================

@Composable
fun StaffDetailScreen(
    staffId: Long,
    onBack: () -> Unit,
    onOpenReviews: (Long) -> Unit,
    onMessage: (Long) -> Unit,
    vm: StaffDetailViewModel = viewModel(),
) {
    val context = LocalContext.current
    val view = LocalView.current
    // The State object is kept as well as its delegated value st, because StaffDetailAccessRows
    // further down receives the State itself rather than a snapshot.
    val state = vm.state.collectAsStateWithLifecycle()
    val st by state
    val host = remember { SnackbarHostState() }
    // scroll.value is in pixels, so the scrolled flag below turns true once the column has moved
    // more than 160 px; derivedStateOf makes readers recompose only when that flag flips, not on
    // every scrolled pixel.
    val scroll = rememberScrollState()
    // The top bar turns to glass and shows the name once the hero has scrolled away.
    val scrolled by remember { derivedStateOf { scroll.value > 160 } }

    // Keyed on staffId, so opening another member rebinds the view model; until that member's row
    // arrives, the id check on row keeps the previous member's data off the screen.
    LaunchedEffect(staffId) { vm.bind(staffId) }
    LaunchedEffect(Unit) {
        // Collects for the whole life of the screen; showSnackbar suspends until the current
        // snackbar is gone, so toasts queue up and appear one at a time in the order they were
        // sent.
        vm.toasts.collect { host.showSnackbar(it) }
    }

    // Each flag opens one overlay; subAction holds "paid" or "free" for the days sheet and photo
    // holds the image URL for the full-screen viewer, with null meaning closed in both.
    var showEdit by remember { mutableStateOf(false) }
    var showSlug by remember { mutableStateOf(false) }
    var showPassword by remember { mutableStateOf(false) }
    var showDisable by remember { mutableStateOf(false) }
    var subAction by remember { mutableStateOf<String?>(null) }
    var showEndSub by remember { mutableStateOf(false) }
    var photo by remember { mutableStateOf<String?>(null) }

    // A row left over from another account is not shown.
    val row = st.row?.takeIf { it.id == staffId }

    // imePadding on the outer Box shrinks the page when the keyboard opens, so the scrolling
    // column and the bottom snackbar stay above it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Aq.sand)
            .imePadding(),
    ) {
        // The column is declared before the top bar Row inside the Box, so the bar is drawn on top
        // of the scrolled content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scroll),
        ) {
            AqHeroHeader {
                // Leaves room at the top of the hero for the floating top bar, which is at least
                // 56 dp tall.
                Spacer(Modifier.height(56.dp))
                if (row == null) {
                    StaffDetailHeroSkeleton()
                } else {
                    StaffDetailHero(row)
                }
                Spacer(Modifier.height(18.dp))
            }

            // Without a matching row, the error view shows only when loading has stopped with an
            // error; while a retry is still loading the skeleton cards show instead of the old
            // error.
            if (row == null) {
                val error = st.error
                if (error != null && !st.loading) {
                    OwnerErrorState(
                        "Could not load this account",
                        error,
                        { vm.load() },
                        Modifier.padding(top = 24.dp),
                    )
                } else {
                    // Three placeholder cards of fixed heights stand in for the content cards
                    // until the row loads.
                    OwnerCardSkeleton(92.dp)
                    OwnerCardSkeleton(84.dp)
                    OwnerCardSkeleton(260.dp)
                }
            } else {
                val u = row.user
                val isOwner = u.isOwner
                // A stored url wins; otherwise a non-blank slug builds one as Links.website plus
                // /c/ plus the slug, e.g. url blank and slug anna gives Links.website/c/anna. With
                // neither, link is empty and the copy, share and chat link parts are left out.
                val link = when {
                    row.url.isNotBlank() -> row.url
                    row.slug.isNotBlank() -> "${Links.website}/c/${row.slug}"
                    else -> ""
                }
                // Prefix shown before the slug in the rename preview: when the link ends with the
                // slug it is the link with the slug removed, so a url ending in /c/anna with slug
                // anna keeps everything up to /c/; otherwise it falls back to Links.website plus
                // /c/.
                val linkPrefix = if (link.isNotBlank() && row.slug.isNotBlank() && link.endsWith(row.slug)) {
                    link.removeSuffix(row.slug)
                } else {
                    "${Links.website}/c/"
                }

                // Tiles split the row width equally, so there are three tiles without a link and
                // five with one.
                val actions = ArrayList<StaffDetailAction>()
                // The order of adds is the left-to-right tile order; Message and Reviews pass
                // row.id to the caller, and Password opens the same dialog as the Reset password
                // row further down.
                actions.add(StaffDetailAction(AqIcons3.chat, "Message") { onMessage(row.id) })
                if (link.isNotBlank()) {
                    actions.add(StaffDetailAction(AqIcons3.copy, "Copy link") { ownerCopy(context, "Chat link", link) })
                    actions.add(StaffDetailAction(AqIcons3.share, "Share link") { shareStaffLink(context, u, link) })
                }
                actions.add(StaffDetailAction(AqIcons3.star, "Reviews") { onOpenReviews(row.id) })
                actions.add(
                    StaffDetailAction(AqIcons3.key, "Password") {
                        // The edit, link name and password dialogs all read the same dialogBusy,
                        // dialogError and passwordDone fields of the state, so those are cleared
                        // before any of them opens.
                        vm.clearDialog()
                        showPassword = true
                    },
                )
                StaffDetailActionTiles(actions)

                // Four equally weighted stats with dividers between them; the last one also opens
                // the reviews when tapped.
                AqCard(verticalPadding = 16.dp) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OwnerMiniStat("Customers", row.customersCount.toString(), Modifier.weight(1f))
                        OwnerStatDivider()
                        OwnerMiniStat("Open chats", row.openChats.toString(), Modifier.weight(1f))
                        OwnerStatDivider()
                        OwnerMiniStat("Groups", row.groupsCount.toString(), Modifier.weight(1f))
                        OwnerStatDivider()
                        // With no ratings the label reads Rating and the value is an en dash; with
                        // at least one rating the label is the pluralised review count and the
                        // value is the formatted average.
                        OwnerMiniStat(
                            if (u.ratingCount > 0) ownerPlural(u.ratingCount, "review") else "Rating",
                            if (u.ratingCount > 0) ratingText(u.ratingAvg) else "\u2013",
                            Modifier.weight(1f),
                            onClick = { onOpenReviews(row.id) },
                        )
                    }
                }

                // The link text is tappable too and copies the same link as the Copy link tile; it
                // is cut to one line with an ellipsis.
                if (link.isNotBlank()) {
                    AqCard(verticalPadding = 16.dp) {
                        Text("Chat link", style = AqType.rowTitleStrong, color = Aq.text)
                        Spacer(Modifier.height(2.dp))
                        Text(
                            link,
                            style = AqType.rowSubtitle,
                            color = Aq.muted,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.clickable { ownerCopy(context, "Chat link", link) },
                        )
                    }
                }

                AqSectionHeader("Activity")
                AqCard(verticalPadding = 16.dp) {
                    // Owner is checked before isActive, so an owner row reads Owner account
                    // whatever its active flag says.
                    Text(
                        when {
                            isOwner -> "Owner account"
                            row.isActive -> "Account on"
                            else -> "Account off"
                        },
                        style = AqType.rowTitleStrong,
                        color = Aq.text,
                    )
                    Spacer(Modifier.height(2.dp))
                    Text(u.email, style = AqType.rowSubtitle, color = Aq.muted)
                    StaffInfoLines(row, isOwner, u)
                }

                // Shown only for non-owners and only when st.subEnabled is set; the first three
                // callbacks clear any earlier subscription error before they open the paid sheet,
                // the free sheet or the end confirmation.
                if (!isOwner && st.subEnabled) {
                    AqSectionHeader("Subscription")
                    StaffDetailSubscriptionCard(
                        st,
                        row,
                        {
                            vm.clearSubError()
                            subAction = "paid"
                        },
                        {
                            vm.clearSubError()
                            subAction = "free"
                        },
                        {
                            vm.clearSubError()
                            showEndSub = true
                        },
                        { vm.moreLedger() },
                        { url -> photo = url },
                    )
                }

                AqSectionHeader("Permissions")
                AqCard(verticalPadding = 16.dp) {
                    // The switch is locked while a save runs, for the owner and for a turned-off
                    // account; the owner also gets its own subtitle. Its checked value comes from
                    // the role through isSubOwner.
                    OwnerSwitchRow(
                        "Sub admin",
                        u.isSubOwner,
                        { vm.setSubOwner(it) },
                        subtitle = if (isOwner) "The owner has every permission." else "Can manage staff and teams.",
                        enabled = !st.saving && !isOwner && row.isActive,
                        icon = AqIcons3.shield,
                    )
                    OwnerDivider(46.dp)
                    // Gets the State object rather than st, so it reads the current value on its
                    // own.
                    StaffDetailAccessRows(u, vm, isOwner, row, state)
                }

                AqSectionHeader("Sign-in and sessions")
                AqCard(verticalPadding = 16.dp) {
                    Row(
                        modifier = Modifier.padding(vertical = 6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        AqIconTile(AqIcons3.shield, tone = AqTone.Info)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text("Always signed in", color = Aq.text, style = AqType.rowTitleStrong)
                            Spacer(Modifier.height(2.dp))
                            Text(
                                "Staff stay signed in on the app and the website. Sessions never expire on their own: they end only when the person signs out, when you turn the account off, or when you reset the password.",
                                color = Aq.muted,
                                style = AqType.rowSubtitle,
                            )
                        }
                    }
                    OwnerDivider(46.dp)
                    // Turning on calls setActive(true) at once, while turning off only opens the
                    // confirmation; the switch shows row.isActive, so it stays on until the change
                    // is confirmed and saved.
                    OwnerSwitchRow(
                        "Account on",
                        row.isActive,
                        { on ->
                            if (on) {
                                vm.setActive(true)
                            } else {
                                showDisable = true
                            }
                        },
                        subtitle = when {
                            isOwner -> "The owner account always stays on."
                            row.isActive -> "Turning it off: This signs them out of the app and the website."
                            else -> "Turned off. Turn it on to let them sign in again."
                        },
                        enabled = !st.saving && !isOwner,
                        icon = AqIcons3.userCheck,
                    )
                }

                AqSectionHeader("Edit")
                AqCard(verticalPadding = 16.dp) {
                    // The subtitle joins the current name and email with a middle dot.
                    AqListRow(
                        AqIcons3.edit,
                        "Name and email",
                        {
                            vm.clearDialog()
                            showEdit = true
                        },
                        subtitle = u.name + " \u00b7 " + u.email,
                    )
                    // The subtitle is /c/ followed by the slug, or No link yet when the slug is
                    // blank.
                    AqListRow(
                        AqIcons3.link,
                        "Change link name",
                        {
                            vm.clearDialog()
                            showSlug = true
                        },
                        subtitle = if (row.slug.isBlank()) "No link yet" else "/c/" + row.slug,
                    )
                    AqListRow(
                        AqIcons3.key,
                        "Reset password",
                        {
                            // Opens the same password dialog as the Password tile, with the shared
                            // dialog state cleared first.
                            vm.clearDialog()
                            showPassword = true
                        },
                        subtitle = "Choose a new password. This signs them out of the app and the website.",
                    )
                }

                AqSectionHeader("Teams")
                AqCard(verticalPadding = 16.dp) {
                    // With no teams at all only a hint shows; otherwise every team is a chip that
                    // adds or removes this member.
                    if (st.teams.isEmpty()) {
                        Text(
                            "No teams yet. Create teams from the Staff tab.",
                            color = Aq.muted,
                            style = AqType.callout,
                        )
                    } else {
                        Text(
                            "Tap a team to add or remove this person.",
                            color = Aq.muted,
                            style = AqType.rowSubtitle,
                        )
                        Spacer(Modifier.height(10.dp))
                        OwnerChipRow(spacing = 0.dp) {
                            st.teams.forEach { team ->
                                val member = u.teams.any { it.id == team.id }
                                Text(
                                    team.name,
                                    style = AqType.callout,
                                    color = if (member) Aq.accentText else Aq.text,
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(999.dp))
                                        .background(if (member) Aq.accentSoft else Aq.surface)
                                        .clickable(enabled = !st.saving) { vm.toggleTeam(team) }
                                        .padding(horizontal = 12.dp, vertical = 6.dp),
                                )
                            }
                        }
                    }
                }

                AqSectionHeader("Danger zone")
                AqCard(verticalPadding = 16.dp) {
                    // Three cases: the owner gets only a note, an active account gets the turn-off
                    // button, and a turned-off account gets a button to turn it back on.
                    if (isOwner) {
                        Text(
                            "The owner account cannot be turned off.",
                            color = Aq.muted,
                            style = AqType.callout,
                        )
                    } else if (row.isActive) {
                        Text("Turn off account", color = Aq.text, style = AqType.headline)
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "This signs them out of the app and the website. They cannot sign in again until you turn the account back on. Their customers and chats stay.",
                            color = Aq.muted,
                            style = AqType.callout,
                        )
                        Spacer(Modifier.height(14.dp))
                        // Opens the same confirmation as switching Account on to off.
                        OwnerDangerButton(
                            "Turn off account",
                            { showDisable = true },
                            enabled = !st.saving,
                        )
                    } else {
                        Text("This account is turned off", color = Aq.text, style = AqType.headline)
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "Turn it on to let this person sign in again.",
                            color = Aq.muted,
                            style = AqType.callout,
                        )
                        Spacer(Modifier.height(14.dp))
                        // Turning the account back on needs no confirmation and calls the view
                        // model directly.
                        AqPrimaryButton(
                            "Turn account on",
                            { vm.setActive(true) },
                            Modifier.fillMaxWidth(),
                            !st.saving,
                        )
                    }
                }

                Spacer(Modifier.height(28.dp))
                // A Spacer with only navigationBarsPadding takes the height of the bottom system
                // bar, so the last card is not hidden behind it.
                Spacer(Modifier.navigationBarsPadding())

                // The overlays are declared inside the loaded-row branch, so they only show while
                // a matching row is present and always read its current user data.
                if (showEdit) {
                    // The dialog closes only through the lambda handed to saveProfile or through
                    // cancel, so after a failed save it stays open and shows dialogError.
                    StaffDetailEditDialog(
                        u.name,
                        u.email,
                        st.dialogBusy,
                        st.dialogError,
                        { name, email -> vm.saveProfile(name, email) { showEdit = false } },
                        { showEdit = false },
                    )
                }
                if (showSlug) {
                    // Closes the same way as the edit dialog: through the lambda handed to
                    // saveSlug or through cancel.
                    StaffDetailSlugDialog(
                        row.slug,
                        linkPrefix,
                        st.dialogBusy,
                        st.dialogError,
                        { slug -> vm.saveSlug(slug) { showSlug = false } },
                        { showSlug = false },
                    )
                }
                if (showPassword) {
                    // Saving does not close this dialog; it switches to its success view once
                    // st.passwordDone is true, and closing clears the shared dialog state before
                    // hiding it.
                    StaffDetailPasswordDialog(
                        u.name,
                        u.email,
                        link,
                        st.dialogBusy,
                        st.dialogError,
                        st.passwordDone,
                        { pw -> vm.resetPassword(pw) },
                        {
                            vm.clearDialog()
                            showPassword = false
                        },
                    )
                }
                val action = subAction
                if (action != null) {
                    // Any non-null value other than "paid" is treated as the free case.
                    val paid = action == "paid"
                    // The paid sheet starts at st.subPeriodDays and the free one at 7 days; both
                    // send the chosen days to extendSubscription and close only when the view
                    // model calls back.
                    OwnerDaysSheet(
                        if (paid) "Mark as paid" else "Give free days",
                        if (paid) {
                            u.name + " paid you outside the app. The new days start after the current end date (or today)."
                        } else {
                            "A gift for " + u.name + ": their access is extended without a payment."
                        },
                        if (paid) "Mark as paid" else "Give days",
                        if (paid) st.subPeriodDays else 7,
                        st.subBusy,
                        st.subError,
                        { days, note ->
                            if (paid) {
                                vm.extendSubscription(days, note) { subAction = null }
                            } else {
                                // A blank note on free days is replaced by "Free days", while a
                                // paid entry keeps the note as typed.
                                vm.extendSubscription(days, note.ifBlank { "Free days" }) { subAction = null }
                            }
                        },
                        {
                            // Cancelling also clears the subscription error, so it does not
                            // reappear the next time the sheet opens.
                            vm.clearSubError()
                            subAction = null
                        },
                    )
                }
                if (showEndSub) {
                    // Closes only through the callback given to endSubscription or through cancel;
                    // st.subBusy is passed along while the request runs.
                    OwnerConfirmDialog(
                        "End subscription?",
                        u.name + " cannot chat from now on (no grace period) until they renew or you mark them as paid.",
                        "End subscription",
                        { vm.endSubscription { showEndSub = false } },
                        { showEndSub = false },
                        true,
                        st.subBusy,
                    )
                }
                val photoUrl = photo
                if (photoUrl != null) {
                    // The viewer opens when a proof image in the history is tapped and clears
                    // photo when closed.
                    PhotoViewer(photoUrl, { photo = null }, title = u.name)
                }
                if (showDisable) {
                    // The flag is cleared before setActive(false) is called, so the dialog closes
                    // at once instead of waiting for the save.
                    OwnerConfirmDialog(
                        "Turn off " + u.name + "?",
                        "This signs them out of the app and the website. They cannot sign in until you turn the account on again.",
                        "Turn off",
                        {
                            showDisable = false
                            vm.setActive(false)
                        },
                        { showDisable = false },
                        true,
                    )
                }
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (scrolled) Modifier.aqGlass(topBorder = false) else Modifier)
                .windowInsetsPadding(WindowInsets.statusBars)
                .heightIn(min = 56.dp)
                .padding(start = 2.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Over the hero the back arrow uses the hero foreground colour when Aq.heroHeaders is
            // set and the plain text colour otherwise; once scrolled it switches to the accent
            // text colour.
            AqIconButton(
                AqIcons3.back,
                "Back",
                onBack,
                tint = if (scrolled) {
                    Aq.accentText
                } else if (Aq.heroHeaders) {
                    Aq.onHero
                } else {
                    Aq.text
                },
            )
            Spacer(Modifier.width(2.dp))
            // The title stays empty until scrolled, and orEmpty covers the time before the row
            // loads.
            Text(
                if (scrolled) row?.user?.name.orEmpty() else "",
                Modifier.weight(1f),
                color = Aq.text,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = AqType.headline,
            )
        }

        // Aligned to the bottom of the Box and lifted above the navigation bar plus 12 dp.
        AqSnackbarHost(
            host,
            Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 12.dp),
        )
    }
}

@Composable
private fun StaffDetailHero(row: StaffRow) {
    val user = row.user
    // Avatar, name, email and a role pill, centred on an accent card at least 104 dp tall.
    AqAccentHero(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        size = 104.dp,
        padding = 24.dp,
        cornerRadius = 32.dp,
    ) {
        // The online dot shows only when user.online is exactly true, so null counts as offline;
        // the first argument is used as the avatar's test tag.
        UserAvatar("ma", user.online == true, user.name, user.avatarUrl)
        Spacer(Modifier.height(14.dp))
        Text(
            text = user.name,
            style = AqType.title.copy(fontWeight = FontWeight.Bold),
            color = Aq.onHero,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(2.dp))
        Text(
            text = user.email,
            style = AqType.headline,
            color = Aq.onHero,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.fillMaxWidth(),
        )
        // Owner here comes from role == "owner", and teams are passed as null, so the pill can
        // only read Owner, Disabled or Staff.
        val owner = user.role == "owner"
        Spacer(Modifier.height(10.dp))
        // The owner gets the stronger accent background; every other role gets the neutral one.
        AqPill(tone = if (owner) AqTone.Accent else AqTone.Neutral, compact = false) {
            AqText(
                staffRole(user, null, owner, row.isActive),
                AqType.caption.copy(fontWeight = FontWeight.SemiBold),
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
        }
    }
}
@Composable
private fun StaffDetailEditDialog(
    name: String,
    email: String,
    busy: Boolean,
    error: String?,
    onSave: (String, String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on the incoming name and email, so the fields reset if those values change while the
    // dialog is open; rememberSaveable keeps typed edits when the activity is recreated.
    var newName by rememberSaveable(name) { mutableStateOf(name) }
    var newEmail by rememberSaveable(email) { mutableStateOf(email) }
    AqDialog(
        title = "Edit account",
        confirmLabel = "Save",
        busy = busy,
        onConfirm = { onSave(newName, newEmail) },
        onDismiss = onDismiss,
    ) {
        // A save error shows above the fields, cut to three lines.
        if (error != null) {
            Text(
                error,
                style = AqType.caption,
                color = Aq.danger,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(10.dp))
        }
        AqTextField(
            value = newName,
            onValueChange = { newName = it },
            label = "Name",
            leadingIcon = AqIcons.person,
        )
        Spacer(Modifier.height(10.dp))
        AqTextField(
            value = newEmail,
            onValueChange = { newEmail = it },
            label = "Email",
            leadingIcon = AqIcons.message,
            keyboardType = KeyboardType.Email,
        )
    }
}
@Composable
private fun StaffDetailSlugDialog(
    slug: String,
    prefix: String,
    busy: Boolean,
    error: String?,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on the current slug like the edit dialog, so a new saved slug resets the field.
    var newSlug by rememberSaveable(slug) { mutableStateOf(slug) }
    AqDialog(
        title = "Change link name",
        confirmLabel = "Save",
        busy = busy,
        onConfirm = { onSave(newSlug) },
        onDismiss = onDismiss,
    ) {
        if (error != null) {
            Text(
                error,
                style = AqType.caption,
                color = Aq.danger,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(10.dp))
        }
        AqTextField(
            value = newSlug,
            onValueChange = { newSlug = it },
            label = "Custom link name",
            leadingIcon = AqIcons.link,
            supportingText = "Only letters, numbers, underscore, and hyphen. The old link will stop working.",
        )
        Spacer(Modifier.height(8.dp))
        // The preview trims the typed slug, but onSave receives newSlug as typed.
        Text(
            "Preview: $prefix${newSlug.trim()}",
            style = AqType.caption,
            color = Aq.muted,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// Placeholder layout shown while the staff hero loads.
@Composable
private fun StaffDetailHeroSkeleton() {
    // A circle, two bars and a pill mirror the avatar, name, email and role pill of the loaded
    // hero; the circle is 88 dp while the loaded avatar is 96 dp.
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        AqShimmerBlock(
            modifier = Modifier.size(88.dp),
            shape = CircleShape
        )
        Spacer(Modifier.height(14.dp))
        AqShimmerBlock(
            modifier = Modifier
                .width(180.dp)
                .height(22.dp)
        )
        Spacer(Modifier.height(8.dp))
        AqShimmerBlock(
            modifier = Modifier
                .width(140.dp)
                .height(14.dp)
        )
        Spacer(Modifier.height(14.dp))
        AqShimmerBlock(
            modifier = Modifier
                .width(200.dp)
                .height(20.dp),
            shape = AqShapes.pill
        )
    }
}

// Row of tappable action tiles with their icons and labels.
@Composable
private fun StaffDetailActionTiles(actions: List<StaffDetailAction>) {
    // The view is needed only for the haptic tap on each tile.
    val view = LocalView.current
    AqCard(
        verticalPadding = 16.dp
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Every tile has weight 1, so the tiles share the row width equally whatever their
            // number.
            actions.forEach { action ->
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clip(AqShapes.tile)
                        .clickable(
                            onClickLabel = action.label,
                            role = Role.Button,
                            onClick = remember(view, action) {
                                {
                                    // Haptic feedback fires before the tile's own action runs.
                                    AqHaptics.tap(view)
                                    action.onClick()
                                }
                            }
                        )
                        .padding(vertical = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .clip(CircleShape)
                            .background(Aq.accentSoft),
                        contentAlignment = Alignment.Center
                    ) {
                        // The icon has no content description; the click label and the text
                        // underneath name the tile.
                        Icon(
                            imageVector = action.icon,
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = Aq.accentText
                        )
                    }
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = action.label,
                        style = AqType.caption,
                        color = Aq.text,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}

// Password reset dialog: asks for a new password, then offers to share the login details.
@Composable
private fun StaffDetailPasswordDialog(
    staffName: String,
    staffEmail: String,
    link: String,
    saving: Boolean,
    serverError: String?,
    passwordChanged: Boolean,
    onSaveResult: (String) -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    // These states sit above the branch and use plain remember, so they survive the switch to the
    // success view; that is how the share message can still include the typed password.
    var pw by remember { mutableStateOf("") }
    var show by remember { mutableStateOf(false) }
    var includeInShare by remember { mutableStateOf(false) }
    var localError by remember { mutableStateOf<String?>(null) }

    // The form shows until the view model reports the password as changed, then the success view
    // with sharing replaces it.
    if (!passwordChanged) {
        AqDialog(
            onDismiss = { if (!saving) onClose() },
            title = "Reset password",
            body = "Choose a new password for $staffName. This signs them out of the app and the website.",
            confirmLabel = "Reset",
            onConfirm = {
                if (!saving) {
                    // The 8-character minimum is checked before anything is sent, e.g. a
                    // 7-character entry only sets the local error and onSaveResult is not called;
                    // confirm and dismiss are both ignored while saving.
                    if (pw.length < 8) localError = "Use at least 8 characters." else {
                        localError = null
                        onSaveResult(pw)
                    }
                }
            },
            busy = saving,
        ) {
            // Input is cut to 100 characters as it is typed.
            OwnerTextField(
                value = pw, onValueChange = { pw = it.take(100) }, label = "New password",
                hint = "At least 8 characters.",
                keyboardType = KeyboardType.Password, imeAction = ImeAction.Done,
                visualTransformation = if (show) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = if (show) { { VisibilityToggle(show) { show = it } } } else null,
            )
            // A generated password is made visible at once so the owner can read it before saving.
            AqGhostButton(text = "Generate a strong password", onClick = { pw = ownerRandomPassword(); show = true }, icon = AqIcons3.sparkle)
            (localError ?: serverError)?.let {
                // The local length error takes precedence over the server error, so only one
                // message shows at a time.
                Spacer(Modifier.height(4.dp))
                Text(it, style = AqType.rowSubtitle, color = Aq.dangerText)
            }
        }
    } else {
        // Closing is allowed at any time here; the confirm button only shares the text from
        // ownerLoginText and does not close the dialog, passing the password only when the switch
        // is on and null otherwise.
        AqDialog(
            onDismiss = onClose,
            title = "Password changed",
            body = "The new password works now. $staffName was signed out of the app and the website. Tell them the new password in a safe way.",
            confirmLabel = "Share login details",
            onConfirm = {
                ownerShare(context, "Share login details",
                    ownerLoginText(staffName, staffEmail, link, if (includeInShare) pw else null))
            },
            dismissLabel = "Close",
        ) {
            // The switch only changes what the next share includes; it starts off each time the
            // dialog is composed.
            OwnerSwitchRow(
                title = "Put the password in the message", checked = includeInShare, onCheckedChange = { includeInShare = it },
                subtitle = "Off: the message only has the email and the app link.",
            )
        }
    }
}

// Subscription card of the staff detail screen: its status line,
// the paid, free and end actions, and the payment history.

/* ─────────────────────────────── composable ─────────────────────────────── */

@Composable
private fun StaffDetailSubscriptionCard(
    st: StaffDetailState,
    row: StaffRow,
    onPaid: () -> Unit,
    onFree: () -> Unit,
    onEnd: () -> Unit,
    onMore: () -> Unit,
    onProof: (String) -> Unit,
) {
    // The view model's subState is preferred over the row's own subscription; when both are null
    // the status becomes "none".
    val s: StaffSubscriptionState? = st.subState ?: row.subscription
    val status = s?.status ?: "none"
    AqCard(verticalPadding = 16.dp) {
        Row(verticalAlignment = Alignment.Top) {
            AqIconTile(
                icon = AqIcons3.calendar,
                tone = ownerV3SubTone(status),
                size = 40.dp,
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // The result of ownerV3SubLine is used only as a test: the tag shows when it is
                // non-null, while the sentence below shows in every case.
                val line = ownerV3SubLine(s)
                if (line != null) {
                    OwnerSubTag(s)
                    Spacer(Modifier.height(6.dp))
                }
                Text(
                    text = ownerV3SubSentence(s),
                    style = AqType.callout,
                    color = Aq.text,
                )
            }
        }
        // The notice appears whenever the subscription carries a pending request id.
        if (s?.pendingRequestId != null) {
            Spacer(Modifier.height(10.dp))
            AqNotice(
                text = "A payment request is waiting for you in Staff → Requests.",
            )
        }
        // Actions
        Spacer(Modifier.height(14.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both buttons take half the row each and are disabled while a subscription request
            // runs.
            AqPrimaryButton(
                text = "Mark as paid",
                onClick = onPaid,
                enabled = !st.subBusy,
                fullWidth = true,
                icon = AqIcons3.checkCircle,
                modifier = Modifier.weight(1f),
            )
            AqSecondaryButton(
                text = "Give free days",
                onClick = onFree,
                enabled = !st.subBusy,
                fullWidth = true,
                icon = AqIcons3.sparkle,
                modifier = Modifier.weight(1f),
            )
        }
        // Ending is offered only for the "active" and "grace" statuses.
        if (status == "active" || status == "grace") {
            Spacer(Modifier.height(4.dp))
            AqGhostButton(
                text = "End subscription",
                onClick = onEnd,
                enabled = !st.subBusy,
                tint = Aq.dangerText,
                icon = AqIcons3.minusCircle,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        Spacer(Modifier.height(10.dp))
        OwnerDivider()
        Spacer(Modifier.height(10.dp))
        Text("History", style = AqType.sectionHeader, color = Aq.textMuted)
        when {
            // Shimmer shows only while the first page loads with no entries; once entries exist
            // they stay visible during later loads.
            st.ledgerLoading && st.ledger.isEmpty() -> {
                Spacer(Modifier.height(8.dp))
                AqShimmerBlock(Modifier.fillMaxWidth().height(52.dp))
                Spacer(Modifier.height(8.dp))
                AqShimmerBlock(Modifier.fillMaxWidth().height(52.dp))
            }
            st.ledger.isEmpty() -> {
                Spacer(Modifier.height(6.dp))
                Text(
                    "No payments or changes yet.",
                    style = AqType.callout,
                    color = Aq.muted,
                )
            }
            else -> {
                // Dividers go between rows, never before the first one.
                st.ledger.forEachIndexed { index, entry ->
                    if (index > 0) {
                        OwnerDivider(48.dp)
                    }
                    OwnerLedgerRow(entry, onProof = onProof)
                }
                // The show-more row appears while more history exists and shows its own loading
                // state for the next page.
                if (st.ledgerHasMore) {
                    OwnerShowMore(loading = st.ledgerMoreLoading, onClick = onMore)
                }
            }
        }
    }
}

/** One action tile on the staff page: icon, label and what a tap does. */
internal class StaffDetailAction(
    val icon: ImageVector,
    val label: String,
    val onClick: () -> Unit,
)

/** Teams a member owns and teams they administer; [staffRole] reads only whether each is empty. */
internal class TeamsByUser(
    val ownedTeams: List<Team> = emptyList(),
    val adminTeams: List<Team> = emptyList(),
)

/** Sub admin is not a field of [User]; only a "sub_owner" role would read as one. */
private val User.isSubOwner: Boolean get() = role == "sub_owner"

// Accent-coloured hero box, at least [size] tall, with centred content.
@Composable
private fun AqAccentHero(
    modifier: Modifier = Modifier,
    size: Dp,
    padding: Dp,
    cornerRadius: Dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // One shape serves both clip and border, so the fill and the outline share the same corners;
    // heightIn sets only a minimum, so taller content grows the box.
    val shape = RoundedCornerShape(cornerRadius)
    Column(
        modifier
            .heightIn(min = size)
            .clip(shape)
            .background(Aq.accent)
            .border(1.dp, Aq.hairline, shape)
            .padding(padding),
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content,
    )
}

// The member's avatar on the hero, marked active while they are online; [tag] is its test tag.
@Composable
private fun UserAvatar(tag: String, online: Boolean, name: String, url: String?) {
    // The avatar size is fixed at 96 dp, and the tag is applied through Modifier.testTag for UI
    // tests.
    AqAvatar(url, name, 0L, 96.dp, online = online, modifier = Modifier.testTag(tag))
}

// Rounded pill on the hero; the accent tone stands out a little more than the neutral one.
@Composable
private fun AqPill(tone: AqTone, compact: Boolean, content: @Composable () -> Unit) {
    // The background is the hero foreground colour at 0.26 alpha for the accent tone and 0.16
    // otherwise; compact switches the padding from 12 by 5 dp to 8 by 2 dp.
    Box(
        Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(Aq.onHero.copy(alpha = if (tone == AqTone.Accent) 0.26f else 0.16f))
            .padding(horizontal = if (compact) 8.dp else 12.dp, vertical = if (compact) 2.dp else 5.dp),
        contentAlignment = Alignment.Center,
    ) { content() }
}

// Text in the hero's foreground colour.
@Composable
private fun AqText(text: String, style: TextStyle, textAlign: TextAlign? = null, maxLines: Int = Int.MAX_VALUE) {
    // Text longer than maxLines is cut with an ellipsis; with the default, lines are unlimited.
    Text(text, color = Aq.onHero, style = style, textAlign = textAlign, maxLines = maxLines, overflow = TextOverflow.Ellipsis)
}

// Eye button of a password field: shows or hides the typed password.
@Composable
private fun VisibilityToggle(visible: Boolean, onChange: (Boolean) -> Unit) {
    // Icon and description name what a tap will do: eye-off and Hide password while visible, eye
    // and Show password while hidden; the tap reports the opposite of the current value.
    AqIconButton(
        if (visible) AqIcons3.eyeOff else AqIcons3.eye,
        if (visible) "Hide password" else "Show password",
        onClick = { onChange(!visible) },
        tint = Aq.muted,
    )
}
