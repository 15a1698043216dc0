/*
 * Fills a bottom sheet's column with a scrollable customer profile: a header with avatar and
 * status chips, a read-only details card, optional media and starred entries, the label editor,
 * nickname and note fields with save buttons, then pin, resolve, assign, report and block
 * controls. All drafts and flags live in MutableState objects owned by the caller. The composable
 * writes to them, for example photoOpen, pickerOpen, reportOpen and confirmBlock, and the caller
 * reacts by opening its dialogs. The busy string works as a single lock across every save. The
 * kind passed to saveCustomer is the same string the buttons compare busy against. Customer
 * changes go back through onCustomerChanged, and the sheet keeps no state of its own except its
 * scroll position.
 */
package com.pelnotix.staff.ui.customer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelnotix.staff.data.Customer
import com.pelnotix.staff.data.Staff
import com.pelnotix.staff.ui.common.AqIcons
import com.pelnotix.staff.ui.common.AqIcons2
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.common.CustomerAvatar
import com.pelnotix.staff.ui.common.IconTap
import com.pelnotix.staff.ui.common.NameWithBadge
import com.pelnotix.staff.ui.common.TextAction
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.thread.ChatGroupEditor
import com.pelnotix.staff.ui.thread.ChatIcons
import com.pelnotix.staff.util.Fmt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ── Customer info sheet ───────────────────────────────────────────
//
// A quick-look sheet about the customer: who they are, when they
// were last around, whether they have an account, and an editable
// nickname and private note for this customer.

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ColumnScope.CustomerInfoSheetContent(
    customer: Customer,
    onCustomerChanged: (Customer) -> Unit,
    /** The editable nickname draft. */
    nicknameState: MutableState<String>,
    /** The editable private-note draft. */
    noteState: MutableState<String>,
    /** The customer's conversation. Null hides the pin, resolve,
     *  assign and report controls. */
    conversationId: Long?,
    onToggleResolved: (() -> Unit)?,
    /** Whether the signed-in staff member is the owner, who may
     *  assign the chat to a team member. */
    isOwner: Boolean,
    /** The currently assigned staff member, to show whose chat it is. */
    assignedStaff: Staff?,
    scope: CoroutineScope,
    infoSheetState: androidx.compose.material3.SheetState,
    onClose: () -> Unit,
    /** The customer has a photo to open in the viewer. */
    hasPhoto: Boolean,
    photoOpen: MutableState<Boolean>,
    flag: String,
    lastSeenMs: Long,
    nicknameDirty: Boolean,
    app: com.pelnotix.staff.App,
    ctx: android.content.Context,
    /** What is being saved right now; empty when idle. */
    busy: MutableState<String>,
    noteDirty: Boolean,
    /** Whether the conversation is pinned. */
    pinned: Boolean,
    onTogglePin: () -> Unit,
    resolved: Boolean,
    pickedStaff: MutableState<Staff?>,
    pickerOpen: MutableState<Boolean>,
    reportOpen: MutableState<Boolean>,
    confirmBlock: MutableState<Boolean>,
    /** Open the shared media, links and docs panel. Null hides the
     *  entry. */
    onOpenMedia: (() -> Unit)?,
    /** Open the starred messages view. Null hides the entry. */
    onOpenStarred: (() -> Unit)?,
) {
    // The inset and padding modifiers come after verticalScroll, so they pad the scrolled content
    // rather than the viewport. The last rows can then be scrolled clear of the keyboard and the
    // navigation bar, with 16dp more below them and 20dp on each side.
    val scrollSheet = Modifier
      .fillMaxWidth()
      .verticalScroll(rememberScrollState())
      .imePadding()
      .navigationBarsPadding()
      .padding(horizontal = 20.dp)
      .padding(bottom = 16.dp)
    Column(scrollSheet, horizontalAlignment = Alignment.CenterHorizontally) {
        // Close action sits on its own strip, pinned to the top end
        // of the sheet.
        Box(Modifier.fillMaxWidth()) {
            // Closing goes through closeSheet with the coroutine scope, the sheet state and
            // onClose. The media and starred entries call the same helper, so every way out of the
            // sheet passes through one path.
            IconTap(Icons.Filled.Close, "Close", onClick = { closeSheet(scope, infoSheetState, onClose) }, Modifier.align(Alignment.TopEnd), tint = Aq.muted)
        }

        // In this header block the avatar gets a clickable modifier only when hasPhoto is true.
        // Otherwise an empty Modifier is chained and taps do nothing. A tap only sets photoOpen,
        // and the caller decides what the viewer shows.
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            // Tapping the avatar opens the photo full size. Only
            // offered when there is a photo to look at.
            CustomerAvatar(customer, size = 96.dp,
                Modifier.then(
                    if (hasPhoto) Modifier.clickable { photoOpen.value = true }
                    else Modifier
                ))
            Spacer(Modifier.height(12.dp))
            // The name is capped at two lines with an ellipsis, so a very long display name cannot
            // push the chips and the rest of the sheet far down.
            Text(customer.displayName, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                color = Aq.text, textAlign = TextAlign.Center,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            // The hint uses the same hasPhoto test as the avatar's clickable, so it never promises
            // a tap that does nothing.
            if (hasPhoto) {
                // A quiet hint that the avatar opens the photo.
                Text("Tap the photo to enlarge",
                    fontSize = 11.sp, color = Aq.muted)
            }
            Spacer(Modifier.height(8.dp))
            // The chips sit in one centred row, 8dp apart. The blocked chip is the only one that
            // may be missing.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Online state picks the label, the text colour and the tint together. For
                // example, an online guest shows a teal "Online now" chip next to a muted "Guest"
                // chip.
                StatusChip(
                    text = if (customer.online) "Online now" else "Offline",
                    color = if (customer.online) Aq.teal else Aq.muted,
                    background = if (customer.online) Aq.tealTint else Aq.guestBg,
                )
                // Registration picks the second chip the same way, with dark teal on a teal tint
                // for account holders and muted on the guest background for guests.
                StatusChip(
                    text = if (customer.isRegistered) "Has an account" else "Guest",
                    color = if (customer.isRegistered) Aq.tealDark else Aq.muted,
                    background = if (customer.isRegistered) Aq.tealTint else Aq.guestBg,
                )
                // Only blocked customers get this third chip. It uses the danger colour for the
                // text and the same colour at 14% alpha as its fill.
                if (customer.blocked) StatusChip("Blocked", Aq.danger, Aq.danger.copy(alpha = 0.14f))
            }
        }

        Spacer(Modifier.height(16.dp))

        // ── Customer details ─────────────────────────────────────
        Column(
            Modifier
                .fillMaxWidth()
                .clip(AqShapes.card)
                .background(Aq.sand)
                .border(1.dp, Aq.border, AqShapes.card)
                .padding(horizontal = 14.dp, vertical = 6.dp)
        ) {
            // Country is read-only here. The nickname and the private
            // note below are the editable parts.
            customer.countryName?.takeIf { it.isNotBlank() }?.let {
                // The row is skipped when countryName is null or blank. The flag is placed in
                // front, followed by two spaces, only when it is non-empty. So "France" with a
                // flag reads as the flag, two spaces, then "France", and with an empty flag it
                // reads "France" alone.
                InfoRow(Icons.Filled.LocationOn, "Country",
                    if (flag.isNotEmpty()) "$flag  $it" else it)
            }
            // A null or blank email hides the row entirely instead of showing an empty value.
            customer.email?.takeIf { it.isNotBlank() }?.let {
                InfoRow(Icons.Filled.Email, "Email", it)
            }
            // This row is always shown. It repeats the registration chip in words, so the details
            // card never ends up empty.
            InfoRow(
                Icons.Filled.Person, "Account",
                if (customer.isRegistered) "Saved their chat with an account"
                else "Guest, no account yet"
            )
            // The when checks its branches in order, so online status wins even when a last-seen
            // timestamp is also known.
            InfoRow(
                AqIcons.schedule, "Last active",
                when {
                    // An online customer shows "Online now" here and the lastSeenMs value is
                    // ignored.
                    customer.online -> "Online now"
                    // Only a positive timestamp is formatted. Zero, the idle default, and negative
                    // values fall through to "Not known". The formatter's first character is
                    // uppercased, so a lower-case phrase becomes a sentence start.
                    lastSeenMs > 0L -> Fmt.ago(lastSeenMs)
                        .replaceFirstChar { it.uppercase() }
                    else -> "Not known"
                }
            )
        }

        // ── Media, links and starred messages ────────────────────
        // Each entry closes the sheet before opening its view, and
        // the card is shown only when at least one entry is offered.
        if (onOpenMedia != null || onOpenStarred != null) {
            // This spacer sits inside the if, so when neither entry is offered there is no gap
            // left behind.
            Spacer(Modifier.height(12.dp))
            // Unlike the details card, this card has no inner padding; any spacing comes from the
            // rows placed inside it.
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(AqShapes.card)
                    .background(Aq.sand)
                    .border(1.dp, Aq.border, AqShapes.card)
            ) {
                // onOpenMedia is a stable parameter, so after this null check it can be called
                // directly inside the click lambda.
                if (onOpenMedia != null) {
                    CustomerLinkRow(
                        icon = AqIcons3.image,
                        title = "Media, links and docs",
                        onClick = {
                            closeSheet(scope, infoSheetState, onClose)
                            onOpenMedia()
                        },
                    )
                }
                // The starred entry is checked on its own, so the card may hold one row or two.
                if (onOpenStarred != null) {
                    CustomerLinkRow(
                        icon = AqIcons3.star,
                        title = "Starred messages",
                        onClick = {
                            closeSheet(scope, infoSheetState, onClose)
                            onOpenStarred()
                        },
                    )
                }
            }
        }

        // ── Labels ───────────────────────────────────────────────
        Spacer(Modifier.height(18.dp))
        // Section headings are filled to full width, so they sit at the start edge even though the
        // outer column centres its children.
        Text("Labels", color = Aq.tealDark, fontSize = 13.sp,
            fontWeight = FontWeight.Bold, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(6.dp))
        // The helper text is also full width, which keeps it aligned at the start under the
        // heading.
        Text(
            "Sort your customers with labels such as VIP or Wholesale. Only you see them.",
            color = Aq.muted, fontSize = 12.sp, modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(10.dp))
        // Label edits go straight to onCustomerChanged from the editor. They have no save button
        // and do not take part in the busy or dirty checks used below.
        ChatGroupEditor(customer = customer, onSaved = onCustomerChanged)

        // ── Nickname ─────────────────────────────────────────────
        Spacer(Modifier.height(18.dp))
        Text("Nickname", color = Aq.tealDark, fontSize = 13.sp,
            fontWeight = FontWeight.Bold, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(6.dp))
        // Each change is cut to 60 characters, so pasting 80 characters keeps only the first 60.
        // Trimming happens only at save time, so the draft itself may hold leading or trailing
        // spaces. The placeholder shows the customer's own name when it is non-blank, and a
        // fallback phrase otherwise.
        OutlinedTextField(
            value = nicknameState.value,
            onValueChange = { nicknameState.value = it.take(60) },
            modifier = Modifier.fillMaxWidth(),
            placeholder = {
                Text(customer.name?.takeIf { it.isNotBlank() }
                    ?: "Name from their sign up", color = Aq.muted)
            },
            supportingText = { Text("Shown instead of their name in your chat list.") },
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
            colors = fieldColors(),
        )
        // Arrangement.End pushes the save button to the end edge under the field.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
        ) {
            // The button is enabled only when the caller reports the nickname as dirty and no save
            // of any kind is running. The spinner shows only for the "nickname" kind. So while a
            // note saves, this button is disabled but shows no spinner. The kind string here must
            // match the one compared against busy.
            SaveButton(
                enabled = nicknameDirty && busy.value.isEmpty(),
                saving = busy.value == "nickname",
                onClick = {
                    saveCustomer(
                        customer = customer, app = app, ctx = ctx, busy = busy,
                        kind = "nickname",
                        nickname = nicknameState.value.trim(),
                        onCustomerChanged = onCustomerChanged,
                        flash = "Nickname saved",
                    )
                },
            )
        }

        // ── Private note ─────────────────────────────────────────
        Spacer(Modifier.height(14.dp))
        // This heading uses the same full-width trick so it lines up with the nickname heading.
        Text("Private note", color = Aq.tealDark, fontSize = 13.sp,
            fontWeight = FontWeight.Bold, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(6.dp))
        // Each change is cut to 1000 characters. The field starts at 3 lines, grows to 6, and then
        // scrolls inside itself instead of stretching the sheet further.
        OutlinedTextField(
            value = noteState.value,
            onValueChange = { noteState.value = it.take(1000) },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Add a private note about this customer") },
            supportingText = { Text("Only your staff sees this.") },
            singleLine = false,
            minLines = 3, maxLines = 6,
            shape = RoundedCornerShape(14.dp),
            colors = fieldColors(),
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
        ) {
            // This mirrors the nickname save with the "note" kind, so at most one of the two saves
            // can run at a time.
            SaveButton(
                enabled = noteDirty && busy.value.isEmpty(),
                saving = busy.value == "note",
                onClick = {
                    saveCustomer(
                        customer = customer, app = app, ctx = ctx, busy = busy,
                        kind = "note",
                        note = noteState.value.trim(),
                        onCustomerChanged = onCustomerChanged,
                        flash = "Note saved",
                    )
                },
            )
        }
        // This gap separates the note section from the conversation controls, which appear only
        // when there is a conversation.
        Spacer(Modifier.height(14.dp))

        // ── Pin ──────────────────────────────────────────────────
        if (conversationId != null) {
            // This row is shown whenever a conversation id exists, whatever the owner status.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(Aq.sand)
                    .border(1.dp, Aq.border, RoundedCornerShape(16.dp))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Pin keeps a conversation at the top of the chat list.
                Icon(ChatIcons.Pin, null, tint = Aq.tealDark,
                    modifier = Modifier.size(22.dp))
                // weight(1f) lets the text take the remaining width, so the switch stays at the
                // end edge.
                Column(Modifier
                    .weight(1f)
                    .padding(start = 12.dp)) {
                    Text("Pin this chat", color = Aq.text,
                        fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text(
                        "Pinned chats stay at the top of your list.",
                        color = Aq.muted, fontSize = 12.sp,
                    )
                }
                // The switch ignores the new checked value and only calls onTogglePin. It shows
                // the pinned parameter, so it moves only when the caller passes the new pinned
                // state back in.
                Switch(
                    checked = pinned,
                    onCheckedChange = { onTogglePin() },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Aq.onAccent,
                        checkedTrackColor = Aq.teal,
                    ),
                )
            }
            // This spacer belongs to the pin block, so the gap goes away together with the row.
            Spacer(Modifier.height(14.dp))
        }

        // ── Resolve ──────────────────────────────────────────────
        // A new message from the customer reopens a resolved chat.
        if (conversationId != null && onToggleResolved != null) {
            // The row needs both a conversation and a toggle callback. The null check on
            // onToggleResolved lets it be passed below as a non-null action.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(Aq.sand)
                    .border(1.dp, Aq.border, RoundedCornerShape(16.dp))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(AqIcons2.taskAlt, null, tint = Aq.tealDark,
                    modifier = Modifier.size(22.dp))
                Column(Modifier
                    .weight(1f)
                    .padding(start = 12.dp)) {
                    // The title, the subtitle and the action label all switch on the same resolved
                    // flag, so they always agree with each other.
                    Text(
                        if (resolved) "This chat is resolved"
                        else "Chat is open",
                        color = Aq.text, fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        if (resolved) "A new message from the customer reopens it."
                        else "Mark it resolved when you are done.",
                        color = Aq.muted, fontSize = 12.sp,
                    )
                }
                // One action button serves both directions, and which way it goes depends only on
                // resolved as passed in by the caller.
                TextAction(
                    if (resolved) "Reopen" else "Resolve",
                    onClick = onToggleResolved,
                )
            }
            Spacer(Modifier.height(14.dp))
        }

        // ── Assign a chat to a team member ───────────────────────
        // Owner only. The row shows the assigned staff member and
        // opens a picker to move the chat.
        if (isOwner && conversationId != null) {
            // Prefer the member just picked in this sheet over the
            // snapshot passed in.
            val displayedAssignee = pickedStaff.value ?: assignedStaff
            // The assign row is only for owners, and only when there is a conversation.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(Aq.sand)
                    .border(1.dp, Aq.border, RoundedCornerShape(16.dp))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Person, null, tint = Aq.tealDark,
                    modifier = Modifier.size(22.dp))
                Column(Modifier
                    .weight(1f)
                    .padding(start = 12.dp)) {
                    Text("Assigned to", color = Aq.muted, fontSize = 12.sp)
                    // With neither a picked nor a passed-in assignee, the row shows "Not known"
                    // instead of a name.
                    if (displayedAssignee != null) {
                        // The verified flag comes from whichever Staff object won the choice
                        // above, so the badge always matches the name shown.
                        NameWithBadge(
                            name = displayedAssignee.name,
                            verified = displayedAssignee.verified,
                            fontSize = 15.sp,
                        )
                    } else {
                        Text("Not known", color = Aq.text,
                            fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    }
                }
                // Change only sets pickerOpen. The row reads pickedStaff on each composition, so
                // whatever sets it updates the name shown here.
                TextAction("Change", onClick = { pickerOpen.value = true })
            }
            Spacer(Modifier.height(14.dp))
        }

        // ── Report ───────────────────────────────────────────────
        // Offered whenever there is a conversation behind the sheet.
        if (conversationId != null) {
            // Tapping only sets reportOpen. Unlike the block row, this one is not disabled while a
            // save is running.
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .border(1.dp, Aq.border2, RoundedCornerShape(14.dp))
                    .clickable { reportOpen.value = true },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The report icon and label use muted colours, so this row looks quieter than the
                // block row below it.
                Icon(AqIcons2.report, null, tint = Aq.muted, modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(8.dp))
                Text("Report customer", color = Aq.muted, fontSize = 15.sp,
                    fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(10.dp))
        }

        // ── Block ────────────────────────────────────────────────
        // Disabled while any save is running; shows a spinner while
        // the block itself is in progress.
        val blockColor = if (customer.blocked) Aq.tealDark else Aq.danger
        // The border, icon and text all use blockColor: dark teal for unblocking and the danger
        // colour for blocking. The click is enabled only when busy is empty. The tap only sets
        // confirmBlock, so nothing is blocked until that confirmation is handled.
        Row(
            Modifier
                .fillMaxWidth()
                .height(50.dp)
                .clip(RoundedCornerShape(14.dp))
                .border(1.dp, blockColor, RoundedCornerShape(14.dp))
                .clickable(enabled = busy.value.isEmpty()) { confirmBlock.value = true },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // While busy holds "block", a spinner replaces the icon and label. The click is
            // disabled at the same time because busy is not empty, so a second tap cannot start
            // another block.
            if (busy.value == "block") {
                CircularProgressIndicator(Modifier.size(20.dp), color = blockColor, strokeWidth = 2.dp)
            } else {
                Icon(ChatIcons.Block, null, tint = blockColor, modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(8.dp))
                // The label follows customer.blocked as passed in, so it flips only once the
                // caller supplies the updated customer.
                Text(
                    if (customer.blocked) "Unblock customer" else "Block customer",
                    color = blockColor, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/** Hides the sheet, then runs [onClose] once it is really gone. */
@OptIn(ExperimentalMaterial3Api::class)
private fun closeSheet(scope: CoroutineScope, sheetState: androidx.compose.material3.SheetState, onClose: () -> Unit) {
    scope.launch { sheetState.hide() }.invokeOnCompletion { if (!sheetState.isVisible) onClose() }
}

/**
 * Saves the given customer fields under the [kind] lock held in [busy]; a save while another runs
 * is dropped. It runs in the app scope, so it finishes when the sheet closes, and shows [flash].
 */
private fun saveCustomer(
    customer: Customer,
    app: com.pelnotix.staff.App,
    ctx: android.content.Context,
    busy: MutableState<String>,
    kind: String,
    nickname: String? = null,
    note: String? = null,
    onCustomerChanged: (Customer) -> Unit,
    flash: String,
) {
    if (busy.value.isNotEmpty()) return
    busy.value = kind
    app.appScope.launch {
        try {
            onCustomerChanged(app.api.updateCustomer(customer.id, nickname = nickname, note = note))
            android.widget.Toast.makeText(ctx, flash, android.widget.Toast.LENGTH_SHORT).show()
        } catch (e: com.pelnotix.staff.data.ApiException) {
            android.widget.Toast.makeText(ctx, e.message ?: "Could not save.", android.widget.Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            android.widget.Toast.makeText(ctx, "Could not save. Check your connection.", android.widget.Toast.LENGTH_SHORT).show()
        }
        busy.value = ""
    }
}
