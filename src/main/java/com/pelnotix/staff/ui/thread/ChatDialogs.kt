/*
 * Composables for the conversation screen's dialogs: a label editor for one customer, a dialog
 * that wraps it, and a report dialog with an optional block. They share a chip, a wrapping chip
 * row and a save button, and the file also holds a compact "handled by" row. ChatGroupEditor loads
 * the staff member's labels in a LaunchedEffect keyed on a reload counter. It keeps the chosen ids
 * as a local set seeded from the customer's current groups, sends the whole set with
 * setCustomerGroups, and hands the returned Customer to onSaved. Create, save and report requests
 * are launched on app.appScope, not a composition scope, and each is guarded by a busy flag that
 * is cleared after success or failure.
 */
package com.pelnotix.staff.ui.thread

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelnotix.staff.data.ApiException
import com.pelnotix.staff.data.Customer
import com.pelnotix.staff.data.CustomerGroup
import com.pelnotix.staff.data.Staff
import com.pelnotix.staff.data.createGroup
import com.pelnotix.staff.data.groups
import com.pelnotix.staff.data.reportConversation
import com.pelnotix.staff.data.setCustomerGroups
import com.pelnotix.staff.getApp
import com.pelnotix.staff.ui.common.Avatar
import com.pelnotix.staff.ui.common.NameWithBadge
import com.pelnotix.staff.ui.common.TextAction
import com.pelnotix.staff.ui.common.hexColor
import com.pelnotix.staff.ui.theme.Aq

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** Reasons a staff member can give when reporting a customer; each is sent as the report's reason. */
val ReportReasons = listOf("abusive", "spam", "scam", "inappropriate", "other")

/** Outlined text field colors shared by the dialogs in this file. */
@Composable
private fun chatFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = Aq.teal,
    unfocusedBorderColor = Aq.border2,
    focusedLabelColor = Aq.tealDark,
    cursorColor = Aq.teal,
)

/** A horizontally wrapping row of chips. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChatFlow(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // fillMaxWidth is chained after the caller's modifier, so the row takes the full width
    // whatever is passed. Chips that do not fit move to a new line, with 8dp gaps both across and
    // between lines.
    FlowRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) { content() }
}

/**
 * A selectable chip. Shows a leading check (selected) or a color dot (labels).
 * The label stays on one line and is ellipsized when too long.
 */
@Composable
private fun ChatChoiceChip(
    label: String,
    selected: Boolean,
    accent: Color,
    useColorDot: Boolean,
    onClick: () -> Unit,
) {
    // A selected chip gets the accent at 18% alpha as background plus an accent border; an
    // unselected one falls back to the card color and the neutral border.
    val shape = RoundedCornerShape(18.dp)
    val bg = if (selected) accent.copy(alpha = 0.18f) else Aq.card
    val border = if (selected) accent else Aq.border2
    // Modifier order matters: clip comes before background and clickable, so the fill and the
    // touch ripple both follow the rounded shape. Padding comes last, so it lies inside the
    // clickable area.
    Row(
        modifier = Modifier
            .heightIn(min = 38.dp)
            .clip(shape)
            .background(bg)
            .border(1.dp, border, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Selection wins over the dot: a selected label chip shows the check, not its color dot. A
        // report-reason chip (useColorDot false) shows no leading mark at all when unselected.
        if (selected) {
            Icon(
                Icons.Filled.Check,
                contentDescription = "Selected",
                modifier = Modifier.size(16.dp),
                tint = accent,
            )
            Spacer(Modifier.width(6.dp))
        } else if (useColorDot) {
            Box(Modifier.size(10.dp).background(accent, CircleShape))
            Spacer(Modifier.width(7.dp))
        }
        Text(
            text = label,
            color = Aq.text,
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Shared save button with a busy spinner. */
@Composable
fun ChatSaveButton(
    text: String,
    enabled: Boolean,
    busy: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // While busy the background stays full teal even though clicks are off, so the button does not
    // fade during a save. For example, enabled=false and busy=true gives a full-teal,
    // non-clickable button showing the spinner.
    Box(
        modifier = modifier
            .height(40.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(if (enabled || busy) Aq.teal else Aq.teal.copy(alpha = 0.35f))
            .clickable(enabled = enabled && !busy, onClick = onClick)
            .padding(horizontal = 22.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner replaces the text rather than overlaying it, and the Box sizes to its
        // content, so the button's width changes while busy.
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Aq.onAccent,
                strokeWidth = 2.dp,
            )
        } else {
            Text(
                text,
                color = Aq.onAccent,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Manage the labels of one customer: pick which existing labels apply, or create a
 * new one and apply it at once. Used inside [ChatGroupsDialog].
 */
@Composable
fun ChatGroupEditor(
    customer: Customer,
    onSaved: (Customer) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The app object supplies both api for requests and appScope for launching them.
    val context = LocalContext.current
    val app = context.getApp()

    var groups by remember { mutableStateOf<List<CustomerGroup>>(emptyList()) }
    // loading starts true, so the first frame shows the spinner before the effect has run.
    var loading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Bumped only by "Try again"; each change restarts the LaunchedEffect below.
    var reloadTick by remember { mutableStateOf(0) }

    // Keyed on customer.id, so a different customer reseeds the selection from that customer's
    // groups. The same id with changed groups keeps the current local selection.
    var selected by remember(customer.id) {
        mutableStateOf(customer.groups.map { it.id }.toSet())
    }

    var newName by remember { mutableStateOf("") }
    var creating by remember { mutableStateOf(false) }

    var saving by remember { mutableStateOf(false) }
    var saveError by remember { mutableStateOf<String?>(null) }

    // Runs on first composition and again each time reloadTick changes; a new key cancels the
    // previous run.
    LaunchedEffect(reloadTick) {
        loading = true
        loadError = null
        try {
            groups = app.api.groups()
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ApiException) {
            loadError = e.message ?: "Could not load your labels."
        } catch (_: Exception) {
            loadError = "Could not load your labels. Check your connection."
        }
        // Cleared after both success and failure; a rethrown cancellation skips this line.
        loading = false
    }

    // Trims the name and ignores blank input or repeat taps while a create is in flight. On
    // success the new label is appended and selected locally, which makes the selection dirty. It
    // reaches the customer only when Save labels sends the set.
    fun create() {
        val name = newName.trim()
        if (name.isEmpty() || creating) return
        creating = true
        saveError = null
        app.appScope.launch {
            try {
                val created = app.api.createGroup(name)
                groups = groups + created
                selected = selected + created.id
                newName = ""
            } catch (e: ApiException) {
                saveError = e.message ?: "Could not create the label."
            } catch (_: Exception) {
                saveError = "Could not create the label. Check your connection."
            }
            creating = false
        }
    }

    // Repeat taps return early while a save is running. The selection and customer id are copied
    // before launching, so the request uses the choice at tap time. The server replaces the
    // customer's groups with exactly this list, and its reply goes to onSaved.
    fun save() {
        if (saving) return
        saving = true
        saveError = null
        val ids = selected.toList()
        val customerId = customer.id
        app.appScope.launch {
            try {
                val saved = app.api.setCustomerGroups(customerId, ids)
                onSaved(saved)
                Toast.makeText(context, "Labels saved", Toast.LENGTH_SHORT).show()
            } catch (e: ApiException) {
                saveError = e.message ?: "Could not save the labels."
            } catch (_: Exception) {
                saveError = "Could not save the labels. Check your connection."
            }
            saving = false
        }
    }

    // Recomputed on every recomposition against the customer passed in. If the original is {1,2}
    // and the selection is {2,1}, the sets are equal and nothing is dirty. Toggling 3 on and then
    // off again also leaves it clean.
    val originalIds = customer.groups.map { it.id }.toSet()
    val dirty = selected != originalIds

    Column(modifier = modifier.fillMaxWidth()) {
        // Branch order matters: loading beats an error, and an error beats the empty-list hint, so
        // only one state shows.
        when {
            loading -> Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = Aq.teal,
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(10.dp))
                Text("Loading your labels…", color = Aq.muted, fontSize = 13.sp)
            }
            loadError != null -> {
                // A delegated var cannot be smart-cast, hence the !! after the null check.
                Text(loadError!!, color = Aq.danger, fontSize = 13.sp)
                TextAction("Try again", onClick = { reloadTick++ })
            }
            groups.isEmpty() -> Text(
                "You have no labels yet. Create the first one below, for example VIP or Wholesale.",
                color = Aq.muted,
                fontSize = 13.sp,
            )
            else -> ChatFlow {
                // Each tap flips that label's id in or out of the set; the chip's accent comes
                // from the label's color.
                groups.forEach { g ->
                    ChatChoiceChip(
                        label = g.name,
                        selected = g.id in selected,
                        accent = hexColor(g.color),
                        useColorDot = true,
                        onClick = {
                            selected = if (g.id in selected) selected - g.id else selected + g.id
                        },
                    )
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val fieldShape = RoundedCornerShape(14.dp)
            // take(40) caps the name, so pasting 50 characters keeps the first 40. The Done key
            // runs the same create() as the button.
            OutlinedTextField(
                value = newName,
                onValueChange = { newName = it.take(40) },
                placeholder = { Text("New label name", color = Aq.muted, fontSize = 14.sp) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { create() }),
                shape = fieldShape,
                colors = chatFieldColors(),
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(8.dp))
            // Blank input only mutes the color; the action stays tappable, and create() itself
            // ignores blank names.
            TextAction(
                if (creating) "Adding…" else "Create",
                color = if (newName.isBlank()) Aq.muted else Aq.tealDark,
                onClick = { create() },
            )
        }

        // One error slot serves both create and save; each clears it when it starts.
        if (saveError != null) {
            Text(
                saveError!!,
                color = Aq.danger,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 8.dp),
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // Enabled only when the selection differs from the customer's labels, no save is
            // running and the list has loaded.
            ChatSaveButton(
                text = "Save labels",
                enabled = dirty && !saving && !loading,
                busy = saving,
                onClick = { save() },
            )
        }
    }
}

/** Dialog wrapper around [ChatGroupEditor]. */
@Composable
fun ChatGroupsDialog(
    customer: Customer,
    onSaved: (Customer) -> Unit,
    onDismiss: () -> Unit,
) {
    // Close only calls onDismiss; it does not save, so an unsent selection is not applied.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextAction("Close", color = Aq.muted, onClick = onDismiss)
        },
        title = {
            Text(
                "Labels",
                color = Aq.text,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
        },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                Text(
                    "Choose the labels for ${customer.displayName}. Only you see your labels, the customer is not told.",
                    color = Aq.muted,
                    fontSize = 13.sp,
                )
                Spacer(Modifier.height(12.dp))
                ChatGroupEditor(
                    customer = customer,
                    onSaved = onSaved,
                )
            }
        },
        containerColor = Aq.card,
    )
}

/**
 * Report the customer chatting in this conversation to the owner, with an option to
 * block them too. The customer is not told.
 */
@Composable
fun ChatReportDialog(
    conversationId: Long,
    customerName: String,
    alreadyBlocked: Boolean,
    onReported: (blocked: Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val app = context.getApp()

    // null until a chip is tapped; send() refuses to run without it.
    var reason by remember { mutableStateOf<String?>(null) }
    var details by remember { mutableStateOf("") }
    var alsoBlock by remember { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    fun send() {
        // A missing reason shows a prompt and returns before the busy check, so nothing is sent.
        val r = reason ?: run {
            error = "Choose a reason first."
            return
        }
        if (sending) return
        sending = true
        error = null
        val notes = details.trim()
        // The block request is dropped for an already-blocked customer. With alreadyBlocked=true
        // and alsoBlock=true, blockHim is false.
        val blockHim = alsoBlock && !alreadyBlocked
        app.appScope.launch {
            try {
                // notes is the trimmed text; it is an empty string when no details were typed.
                app.api.reportConversation(conversationId, r, notes, blockHim)
                Toast.makeText(
                    context,
                    "Report sent. The owner will review it.",
                    Toast.LENGTH_LONG,
                ).show()
                // The caller learns whether a block was requested, and then the dialog closes. On
                // failure neither runs and the dialog stays open showing the error.
                onReported(blockHim)
                onDismiss()
            } catch (e: ApiException) {
                error = e.message ?: "Could not send the report."
            } catch (_: Exception) {
                error = "Could not send the report. Check your connection."
            }
            sending = false
        }
    }

    // Back and outside taps are ignored while sending, as is Cancel, so the dialog cannot close
    // mid-request.
    AlertDialog(
        onDismissRequest = { if (!sending) onDismiss() },
        confirmButton = {
            TextAction(
                if (sending) "Sending…" else "Send report",
                color = if (reason == null) Aq.muted else Aq.danger,
                onClick = { send() },
            )
        },
        dismissButton = {
            TextAction("Cancel", color = Aq.muted, onClick = { if (!sending) onDismiss() })
        },
        title = {
            Text(
                "Report this customer",
                color = Aq.text,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
        },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                Text(
                    "Tell the owner what is wrong with $customerName. The customer is not told about the report.",
                    color = Aq.muted,
                    fontSize = 13.sp,
                )
                Spacer(Modifier.height(12.dp))
                ChatFlow {
                    // Single choice: tapping a chip makes it the reason, and tapping the selected
                    // chip again keeps it selected.
                    ReportReasons.forEach { r ->
                        ChatChoiceChip(
                            label = r,
                            selected = r == reason,
                            accent = Aq.danger,
                            useColorDot = false,
                            onClick = { reason = r },
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                val fieldShape = RoundedCornerShape(14.dp)
                OutlinedTextField(
                    value = details,
                    onValueChange = { details = it.take(1000) },
                    placeholder = {
                        Text(
                            "Add details (optional) so the owner can act quickly",
                            color = Aq.muted,
                            fontSize = 14.sp,
                        )
                    },
                    minLines = 3,
                    maxLines = 6,
                    shape = fieldShape,
                    colors = chatFieldColors(),
                    modifier = Modifier.fillMaxWidth(),
                )
                // The block switch is hidden for an already-blocked customer, matching the
                // blockHim rule in send().
                if (!alreadyBlocked) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                "Also block this customer",
                                color = Aq.text,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            Text(
                                "They cannot send you messages until you unblock them.",
                                color = Aq.muted,
                                fontSize = 12.sp,
                            )
                        }
                        Switch(
                            checked = alsoBlock,
                            onCheckedChange = { alsoBlock = it },
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = Aq.onAccent,
                                checkedTrackColor = Aq.teal,
                            ),
                        )
                    }
                }
                // Shows either the missing-reason prompt or a request failure; send() clears it
                // before each request.
                if (error != null) {
                    Text(
                        error!!,
                        color = Aq.danger,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
            }
        },
        containerColor = Aq.card,
    )
}

/** The compact "Handled by [avatar] Name" row for the teammate handling a conversation. */
@Composable
fun ChatHandledBy(
    staff: Staff,
    modifier: Modifier = Modifier,
    avatarSize: Dp = 16.dp,
    textSize: TextUnit = 12.sp,
) {
    // The avatar, spacers and "Handled by" take fixed widths, and the name gets weight(1f) to take
    // whatever width is left.
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(
            name = staff.name,
            id = staff.id,
            size = avatarSize,
            avatarUrl = staff.avatarUrl,
        )
        Spacer(Modifier.width(6.dp))
        // Kept to one line so the label never wraps next to the small avatar.
        Text("Handled by", color = Aq.muted, fontSize = textSize, maxLines = 1)
        Spacer(Modifier.width(4.dp))
        // textSize is passed through so the name matches the "Handled by" text when a caller
        // changes the size.
        NameWithBadge(
            name = staff.name,
            verified = staff.verified,
            modifier = Modifier.weight(1f),
            color = Aq.text,
            fontSize = textSize,
            weight = FontWeight.SemiBold,
            size = 13.dp,
        )
    }
}
