/*
 * Shows a modal bottom sheet for one customer, where staff edit the nickname and note and, when
 * actions are enabled, block or unblock, report, flag, pin or reassign the customer. Edits go
 * through app.api.updateCustomer, either from the sheet's save helper or from the staff picker's
 * assign step. Each successful call hands the returned Customer to onCustomerChanged, so the
 * caller can pass the fresh copy back in. A single busy string lets only one sheet save run at a
 * time. The picker loads active staff, can retry the load, and reports its choice both to a local
 * assignee override and to onStaffChanged.
 */
package com.pelnotix.staff.ui.customer

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelnotix.staff.app
import com.pelnotix.staff.data.ApiException
import com.pelnotix.staff.data.Customer
import com.pelnotix.staff.data.Staff
import com.pelnotix.staff.data.StaffRow
import com.pelnotix.staff.data.ownerStaff
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.common.Avatar
import com.pelnotix.staff.ui.common.NameWithBadge
import com.pelnotix.staff.ui.common.TextAction
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.thread.ChatReportDialog
import com.pelnotix.staff.ui.thread.PhotoViewer
import com.pelnotix.staff.util.Fmt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Border, label and cursor colours shared by the nickname and note fields.
 */
@Composable
internal fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    cursorColor = Aq.teal,
    focusedBorderColor = Aq.teal,
    unfocusedBorderColor = Aq.border2,
    focusedLabelColor = Aq.tealDark,
)

/**
 * Bottom sheet with the customer's details and the staff-only nickname and note.
 * With [showActions] it also carries the chat actions and the assigned staff member.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CustomerInfoSheet(
    customer: Customer,
    /** The conversation id, needed for reporting the customer. */
    id: Long?,
    pinned: Boolean,
    onTogglePin: () -> Unit,
    /** Receives the saved customer so the caller's copy stays current. */
    onCustomerChanged: (Customer) -> Unit,
    onDismiss: () -> Unit,
    /** Shows the chat actions and the assignee in the sheet. */
    showActions: Boolean = false,
    onReport: (() -> Unit)? = null,
    assignee: Staff? = null,
    onStaffChanged: (Staff) -> Unit = {},
    /** Opens the flag editor for this customer. */
    onFlag: (() -> Unit)? = null,
    onClose: (() -> Unit)? = null,
) {
    // The Android context is captured here and used later for Toasts that are shown after the
    // coroutines finish.
    val context = LocalContext.current
    val app = context.app
    // This remember has no key, so the owner flag is read once when the sheet first composes and
    // is kept while the sheet stays on screen.
    val isOwner = remember { app.store.user?.isOwner == true }
    // skipPartiallyExpanded makes the sheet open fully, with no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    // Keyed by customer.id, so a different customer resets the field. An updated copy of the same
    // customer keeps whatever text the user has typed.
    var nickname by remember(customer.id) { mutableStateOf(customer.nickname ?: "") }
    var note by remember(customer.id) { mutableStateOf(customer.note ?: "") }
    // Kind of the save in progress; empty when idle.
    var busy by remember { mutableStateOf("") }
    // Each of these flags controls one overlay that is drawn after the sheet: the block
    // confirmation, the photo viewer, the report dialog and the staff picker.
    var confirmBlock by remember { mutableStateOf(false) }
    var viewingPhoto by remember { mutableStateOf(false) }
    var reporting by remember { mutableStateOf(false) }
    var pickingStaff by remember { mutableStateOf(false) }
    // This holds the staff member picked in this session and overrides the assignee parameter. It
    // is cleared when a different customer id arrives.
    var assigned by remember(customer.id) { mutableStateOf<Staff?>(null) }

    // Hides the sheet, then dismisses it once it is gone.
    fun close() {
        // invokeOnCompletion runs whether hide finishes or is cancelled. onDismiss fires only if
        // the sheet really ended up hidden.
        scope.launch { sheetState.hide() }.invokeOnCompletion {
            if (!sheetState.isVisible) onDismiss()
        }
    }

    // Saves one customer field; ignored while another save is running.
    fun save(kind: String, newNickname: String?, newNote: String?, newBlocked: Boolean?, doneText: String) {
        // For example, while "note" is saving, a tap on the nickname Save returns here. Nothing is
        // queued, so the user must tap again once busy is cleared.
        if (busy.isNotEmpty()) return
        busy = kind
        val customerId = customer.id
        // This runs on app.appScope rather than the sheet's own scope, so dismissing the sheet
        // does not cancel it through that scope.
        app.appScope.launch {
            try {
                // Every caller passes one non-null value, for the field being changed, and null
                // for the other two.
                val updated = app.api.updateCustomer(customerId, nickname = newNickname, note = newNote, blocked = newBlocked)
                // The server's returned copy goes to the caller. The nicknameChanged and
                // noteChanged checks then compare the fields against this copy.
                onCustomerChanged(updated)
                Toast.makeText(context, doneText, Toast.LENGTH_SHORT).show()
            } catch (e: ApiException) {
                // The server's message is shown when it has one; otherwise a generic text is used.
                Toast.makeText(context, e.message ?: "Could not save.", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(context, "Could not save. Check your connection.", Toast.LENGTH_SHORT).show()
            }
            // This runs after both success and the caught failures, so the sheet can accept the
            // next save.
            busy = ""
        }
    }

    // The comparison trims both sides. For example, a stored "Sam" and a typed "Sam  " count as
    // unchanged, and the Save button stays disabled.
    val nicknameChanged = nickname.trim() != (customer.nickname ?: "").trim()
    val noteChanged = note.trim() != (customer.note ?: "").trim()
    // A blank or null URL counts as no photo. This disables the avatar tap and the photo viewer.
    val hasPhoto = !customer.avatarUrl.isNullOrBlank()
    // An empty result means no flag; the row below then shows only the last-seen text.
    val flag = Fmt.flag(customer.countryCode)
    val lastSeen = Fmt.parseIso(customer.lastSeenAt)

    // A swipe or outside tap calls onDismiss directly, without going through close().
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = Aq.card) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 22.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Customer", Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 17.sp)
                // A caller-supplied onClose replaces the sheet's own animated close.
                TextAction("Close", onClick = { if (onClose != null) onClose() else close() }, color = Aq.muted)
            }
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Tapping the photo opens it full screen.
                Box(Modifier.clickable(enabled = hasPhoto) { viewingPhoto = true }) {
                    Avatar(name = customer.displayName, id = customer.id, size = 50.dp, avatarUrl = customer.avatarUrl)
                }
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(text = customer.displayName, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (flag.isNotEmpty()) { Text(text = flag, fontSize = 13.sp); Spacer(Modifier.width(6.dp)) }
                        // lastSeen is the parsed ISO timestamp from the customer, passed to
                        // Fmt.lastSeen for display.
                        Text(text = Fmt.lastSeen(lastSeen), color = Aq.muted, fontSize = 12.5.sp)
                    }
                    Spacer(Modifier.height(4.dp))
                    // The chip reflects the customer object passed in. It changes only once the
                    // caller supplies an updated copy.
                    if (customer.blocked) {
                        StatusChip(text = "Blocked", color = Aq.danger, background = Aq.danger.copy(alpha = 0.12f))
                    } else {
                        StatusChip(text = "Active", color = Aq.tealDark, background = Aq.tealTint)
                    }
                }
            }

            // Staff-only nickname and note.
            Spacer(Modifier.height(16.dp))
            OutlinedTextField(
                value = nickname,
                onValueChange = { nickname = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Nickname") },
                singleLine = true,
                colors = fieldColors(),
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // The button is enabled whenever the trimmed text differs. The busy guard in save,
                // not this flag, stops overlapping saves.
                SaveButton(
                    enabled = nicknameChanged,
                    saving = busy == "nickname",
                    onClick = { save("nickname", nickname.trim(), null, null, "Nickname saved") },
                )
            }
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = note,
                onValueChange = { note = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Note") },
                minLines = 3,
                colors = fieldColors(),
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // The spinner shows only on the button whose kind matches busy. A block save shows
                // no spinner on either button.
                SaveButton(
                    enabled = noteChanged,
                    saving = busy == "note",
                    onClick = { save("note", null, note.trim(), null, "Note saved") },
                )
            }

            if (showActions) {
                // The local pick wins over the parameter. After reassigning, the row updates at
                // once, even if the caller has not yet passed a new assignee.
                val staff = assigned ?: assignee
                if (staff != null) {
                    Spacer(Modifier.height(12.dp))
                    InfoRow(Icons.Filled.Person, "Assigned to", staff.name)
                    // Only owners get the reassignment entry; other staff see just the assignee
                    // name.
                    if (isOwner) {
                        CustomerLinkRow(Icons.Filled.Edit, "Change staff", onClick = { pickingStaff = true })
                    }
                }
                Spacer(Modifier.height(12.dp))
                CustomerLinkRow(
                    icon = Icons.Filled.Lock,
                    title = if (customer.blocked) "Unblock user" else "Block user",
                    onClick = { confirmBlock = true },
                )
                CustomerLinkRow(
                    icon = Icons.Filled.Warning,
                    title = "Report user",
                    onClick = { if (onReport != null) onReport() else reporting = true },
                )
                // The Flag row appears only when the caller provides a handler for it.
                if (onFlag != null) {
                    CustomerLinkRow(icon = Icons.Filled.Info, title = "Flag customer", onClick = onFlag)
                }
                // Pinning is handled entirely by the caller. The sheet only shows the label and
                // forwards the tap.
                CustomerLinkRow(icon = Icons.Filled.Star, title = if (pinned) "Unpin chat" else "Pin chat", onClick = onTogglePin)
            }
        }
    }

    if (confirmBlock) {
        // blocking is the target state. For a customer with blocked = false it is true, so the
        // dialog offers "Block" and sends blocked = true.
        val blocking = !customer.blocked
        AlertDialog(
            onDismissRequest = { confirmBlock = false },
            confirmButton = {
                TextAction(
                    if (blocking) "Block" else "Unblock",
                    onClick = {
                        confirmBlock = false
                        save(
                            "block",
                            null,
                            null,
                            blocking,
                            if (blocking) "Customer blocked" else "Customer unblocked",
                        )
                    },
                    color = if (blocking) Aq.danger else Aq.tealDark,
                )
            },
            dismissButton = { TextAction("Cancel", onClick = { confirmBlock = false }, color = Aq.muted) },
            title = {
                Text(
                    if (blocking) "Block this customer?" else "Unblock this customer?",
                    fontWeight = FontWeight.Bold,
                )
            },
            text = {
                Text(
                    if (blocking)
                        "They will not be able to send you messages until you unblock them. Their chat stays in your list."
                    else "They will be able to send you messages again.",
                    color = Aq.muted,
                )
            },
            containerColor = Aq.card,
        )
    }
    if (viewingPhoto && hasPhoto) {
        // The null fallback cannot be reached here, because hasPhoto already requires a non-blank
        // URL.
        PhotoViewer(customer.avatarUrl ?: "", { viewingPhoto = false })
    }
    // Without a conversation id the report flag can be set, but nothing is drawn.
    if (reporting && id != null) {
        ChatReportDialog(
            id,
            customer.displayName,
            customer.blocked,
            { blocked -> if (blocked) onCustomerChanged(customer.copy(blocked = true)) },
            { reporting = false },
        )
    }
    // On success, the local override is set first, then the updated customer and the new staff
    // member go to the caller, and finally the picker closes.
    if (pickingStaff) {
        CustomerStaffPickerDialog(
            customer = customer,
            onPicked = { staff, updated ->
                assigned = staff
                onCustomerChanged(updated)
                onStaffChanged(staff)
                pickingStaff = false
            },
            onDismiss = { pickingStaff = false },
        )
    }
}

/** Dialog for choosing the staff member who handles the customer. */
@Composable
private fun CustomerStaffPickerDialog(
    customer: Customer,
    onPicked: (Staff, Customer) -> Unit,
    onDismiss: () -> Unit,
) {
    // The picker keeps its own state. This is reset each time it enters composition, because
    // pickingStaff removes it on close.
    val context = LocalContext.current
    val app = context.app
    var staff by remember { mutableStateOf<List<StaffRow>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var fetchError by remember { mutableStateOf<String?>(null) }
    // Incrementing this token restarts the LaunchedEffect below, which is how "Try again" reloads
    // the list.
    var fetchToken by remember { mutableStateOf(0) }
    // This holds the StaffRow id of the selection, not the user id, and is matched against row.id.
    var chosen by remember { mutableStateOf<Long?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // loading is set back to true on each run, so a retry shows the spinner again instead of the
    // old error.
    LaunchedEffect(fetchToken) {
        loading = true
        fetchError = null
        try {
            val rows = app.api.ownerStaff()
            // Inactive rows are dropped here. If none remain, the empty-list message appears.
            staff = rows.filter { it.isActive }
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so leaving composition ends the effect without recording a
            // load error.
            throw e
        } catch (e: ApiException) {
            fetchError = e.message ?: "Could not load the staff list."
        } catch (e: Exception) {
            fetchError = "Could not load the staff list. Check your connection."
        }
        loading = false
    }

    // Nothing happens if the chosen id is no longer in the list or a request is already running.
    val assign: () -> Unit = {
        val target = staff.firstOrNull { it.id == chosen }
        if (target != null && !busy) {
            busy = true
            error = null
            val user = target.user
            // The Staff value is built from the row's user, so its id is the user id. The request
            // below sends the row id instead.
            val picked = Staff(
                user.id, user.name, user.initials, user.slug,
                user.avatarUrl, user.online, null,
                user.verified, user.ratingAvg, user.ratingCount,
            )
            // This runs on app.appScope, so the request is not tied to the dialog's composition.
            app.appScope.launch {
                try {
                    val updated = app.api.updateCustomer(
                        customerId = customer.id,
                        staffId = target.id,
                    )
                    Toast.makeText(
                        context, "Assigned to ${picked.name}",
                        Toast.LENGTH_SHORT,
                    ).show()
                    // onPicked runs only after the server accepts the change. On failure the
                    // dialog stays open with the error shown.
                    onPicked(picked, updated)
                } catch (e: ApiException) {
                    // The error is shown under the list. A new assign attempt clears it at the
                    // start.
                    error = e.message ?: "Could not assign the customer."
                } catch (e: Exception) {
                    error = "Could not assign the customer. Check your connection."
                }
                // This is reached after success or a caught failure, and re-enables the buttons
                // and dismissal.
                busy = false
            }
        }
    }

    // While busy, outside taps and Cancel are ignored. Assign works only when a row is chosen,
    // that row is not the customer's current staffId, and no request is running.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text("Assign staff", fontWeight = FontWeight.Bold) },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 380.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                Text(
                    "Choose who handles ${customer.displayName} from now on.",
                    color = Aq.muted, fontSize = 13.sp,
                )
                Spacer(Modifier.height(10.dp))
                val loadError = fetchError
                // The branches are checked in order: spinner while loading, then the load error
                // with a retry, then the empty message, then the rows.
                when {
                    loading -> {
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            color = Aq.teal, strokeWidth = 2.dp,
                        )
                    }
                    loadError != null -> {
                        Text(loadError, color = Aq.danger, fontSize = 13.sp)
                        TextAction("Try again", onClick = { fetchToken++ })
                    }
                    staff.isEmpty() -> {
                        Text(
                            "There is no active staff member.",
                            color = Aq.muted, fontSize = 14.sp,
                        )
                    }
                    else -> staff.forEach { row ->
                        val isCurrent = row.id == customer.staffId
                        val selected = chosen == row.id
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 52.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(
                                    if (selected) Aq.tealTint else Aq.card,
                                )
                                .clickable { chosen = row.id }
                                .padding(horizontal = 8.dp, vertical = 6.dp),
                        ) {
                            Avatar(
                                name = row.user.name, id = row.id, size = 36.dp,
                                avatarUrl = row.user.avatarUrl,
                            )
                            Column(
                                modifier = Modifier
                                    .weight(1f)
                                    .padding(start = 10.dp),
                            ) {
                                NameWithBadge(
                                    name = row.user.name,
                                    verified = row.user.verified,
                                    fontSize = 15.sp,
                                )
                                // For example, the current assignee with 12 customers reads
                                // "Current, 12 customers".
                                Text(
                                    (if (isCurrent) "Current, " else "") +
                                        "${row.customersCount} customers",
                                    color = Aq.muted, fontSize = 12.sp,
                                )
                            }
                            if (selected) {
                                Icon(
                                    Icons.Filled.Check, "Selected",
                                    modifier = Modifier.size(20.dp),
                                    tint = Aq.tealDark,
                                )
                            }
                        }
                    }
                }
                // The assign error sits below every branch, so it stays visible next to the list
                // after a failed request.
                error?.let {
                    Text(
                        it, color = Aq.danger, fontSize = 13.sp,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
            }
        },
        confirmButton = {
            val ready = chosen != null && chosen != customer.staffId && !busy
            TextAction(
                text = if (busy) "Assigning…" else "Assign",
                onClick = { if (ready) assign() },
                color = if (ready) Aq.tealDark else Aq.muted,
            )
        },
        dismissButton = {
            TextAction(
                "Cancel",
                onClick = { if (!busy) onDismiss() },
                color = Aq.muted,
            )
        },
        containerColor = Aq.card,
    )
}

/**
 * A small rounded label; the caller passes matching text and background colours, as with the
 * Blocked and Active chips.
 */
@Composable
internal fun StatusChip(text: String, color: Color, background: Color) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(background)
            .padding(horizontal = 10.dp, vertical = 4.dp),
    ) {
        Text(text = text, color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Label above value, with the icon aligned to the top so a value that wraps stays beside it.
 */
@Composable
internal fun InfoRow(icon: ImageVector, label: String, value: String) {
    // Top alignment keeps the icon level with the label line.
    Row(Modifier.fillMaxWidth().padding(vertical = 9.dp), verticalAlignment = Alignment.Top) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = Aq.tealDark)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(text = label, color = Aq.muted, fontSize = 12.sp)
            Text(
                text = value,
                color = Aq.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Pill-shaped Save button that swaps its label for a spinner while its own save is running.
 */
@Composable
internal fun SaveButton(enabled: Boolean, saving: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .padding(top = 2.dp)
            .height(40.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(if (enabled || saving) Aq.teal else Aq.teal.copy(alpha = 0.35f))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 22.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (saving) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Aq.onAccent,
                strokeWidth = 2.dp,
            )
        } else {
            Text(text = "Save", color = Aq.onAccent, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** A tappable row with an icon tile, a title and a chevron. */
@Composable
internal fun CustomerLinkRow(icon: ImageVector, title: String, onClick: () -> Unit) {
    // clickable comes before the size and padding modifiers, so the touch area covers the whole
    // padded row of at least 52dp.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .heightIn(min = 52.dp)
            .padding(horizontal = 14.dp),
    ) {
        // The icon tile is clipped to the theme's icon-tile shape before the soft accent
        // background is painted.
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(AqShapes.iconTile)
                .background(Aq.accentSoft),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = Aq.accentText)
        }
        Spacer(Modifier.width(12.dp))
        // The title takes the remaining width, which pushes the chevron to the far end of the row.
        Text(title, Modifier.weight(1f), color = Aq.text, style = AqType.rowTitle)
        Icon(AqIcons3.chevron, null, modifier = Modifier.size(18.dp), tint = Aq.textMuted)
    }
}
