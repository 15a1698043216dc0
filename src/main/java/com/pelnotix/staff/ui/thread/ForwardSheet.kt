/*
 * Shows a bottom sheet for forwarding one message to at most five of the staffer's chats or
 * groups. A LaunchedEffect keyed on the search text and a retry counter loads the chat list, with
 * a debounce while typing, and the sheet picks a skeleton, error, empty or list view from the
 * loading flag, the error and the list. Row taps and chip removals both go through toggle, which
 * edits the shared selection state and enforces the cap with haptic feedback. The send button
 * turns the selection into forward targets, makes one forward call, reports a summary through
 * onDone and then calls onDismiss.
 */
package com.pelnotix.staff.ui.thread

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.getApp
import com.pelnotix.staff.data.ApiException
import com.pelnotix.staff.data.ChatItem
import com.pelnotix.staff.data.ForwardTarget
import com.pelnotix.staff.data.Message
import com.pelnotix.staff.data.chats
import com.pelnotix.staff.data.forward
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqAvatar
import com.pelnotix.staff.ui.theme.AqBottomSheet
import com.pelnotix.staff.ui.theme.AqCheckCircle
import com.pelnotix.staff.ui.theme.AqEmptyState
import com.pelnotix.staff.ui.theme.AqGroupAvatar
import com.pelnotix.staff.ui.theme.AqHaptics
import com.pelnotix.staff.ui.theme.AqIllustration
import com.pelnotix.staff.ui.theme.AqPersonChip
import com.pelnotix.staff.ui.theme.AqPrimaryButton
import com.pelnotix.staff.ui.theme.AqSearchField
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqSkeletonRow
import com.pelnotix.staff.ui.theme.AqType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Forward pick cap — further picks are rejected. */
private const val FORWARD_MAX = 5

/**
 * The forward-to picker: a sheet with the message-to-forward card, a searchable list of the
 * staffer's chats and groups, the selection pills and a send-to button.
 */
@Composable
fun ForwardSheet(
    sourceKind: String,
    message: Message,
    onDismiss: () -> Unit,
    onDone: (String) -> Unit,
) {
    val app = LocalContext.current.getApp()
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var chats by remember { mutableStateOf<List<ChatItem>>(emptyList()) }
    // Kept as a MutableState object, not only a delegated var, so the top-level toggle can read
    // and replace the list; selected below delegates to the same state.
    val selectedState = remember { mutableStateOf<List<ChatItem>>(emptyList()) }
    var selected by selectedState
    var isSending by remember { mutableStateOf(false) }
    // Bumped by the retry action so the load effect runs again even though the query has not
    // changed.
    var reloadKey by remember { mutableStateOf(0) }

    // Debounced load: the server filters by the typed text (350ms).
    LaunchedEffect(query, reloadKey) {
        val q = query.trim()
        // The delay applies only to non-empty text, so the first load and clearing the search
        // fetch at once. Each keystroke restarts the effect and cancels a pending delay or
        // request, so only a pause of 350ms reaches the server.
        if (q.isNotEmpty()) delay(350)
        isLoading = true
        error = null
        try {
            // A blank query is sent as null, and only one page of up to 50 results is requested
            // here.
            val page = app.api.chats("all", q = q.ifEmpty { null }, limit = 50)
            // Pinned chats come first; distinctBy keeps the first entry per key, so a chat that is
            // both pinned and listed appears once and the LazyColumn keys stay unique.
            chats = (page.pinned + page.chats).distinctBy { it.key }
        } catch (e: CancellationException) {
            // Rethrown so that a restarted or disposed effect stays cancelled instead of being
            // shown as a load error.
            throw e
        } catch (e: Exception) {
            // On failure the previous chats are kept, so a failed search can leave the old list
            // visible with the error caption shown below it.
            error = (e as? ApiException)?.message ?: "Could not load your chats."
        }
        // Reached on success and on failure; a cancelled run skips it, but the run that replaces
        // it sets the flag again.
        isLoading = false
    }

    // Binds the view and selection state so rows and chips can toggle with just the item.
    fun toggle(item: ChatItem) = toggle(view, selectedState, item)

    AqBottomSheet(onDismiss = onDismiss, title = "Forward to…") {
        // ── The message being forwarded ──────────────────────────────────────
        Row(
            Modifier
                .padding(horizontal = 20.dp)
                .fillMaxWidth()
                .clip(AqShapes.quote)
                .background(Aq.bubbleInQuoteBg)
                .height(IntrinsicSize.Min),
        ) {
            // The Row's IntrinsicSize.Min height lets this bar's fillMaxHeight match the text's
            // height, one or two lines.
            Box(Modifier.width(3.5.dp).fillMaxHeight().background(Aq.bubbleInQuoteBar))
            Text(
                threadMessagePreview(message).ifBlank { "Message" },
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                color = Aq.text,
                style = AqType.callout,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.height(12.dp))

        // ── Search ───────────────────────────────────────────────────────────
        AqSearchField(
            value = query,
            onValueChange = { query = it },
            placeholder = "Search chats and groups",
            modifier = Modifier.padding(horizontal = 16.dp),
        )
        Spacer(Modifier.height(8.dp))

        // ── Chat list (skeleton rows while loading the first page) ───────────
        Box(Modifier.fillMaxWidth().heightIn(min = 220.dp, max = 420.dp)) {
            // Skeletons show only when there is nothing to list yet; a reload over an existing
            // list keeps the old rows on screen.
            if (isLoading && chats.isEmpty()) {
                Column(Modifier.fillMaxWidth()) {
                    repeat(5) { AqSkeletonRow(height = 44.dp) }
                }
            } else if (error != null && chats.isEmpty()) {
                // The retry state shows only when loading failed and no rows are available; its
                // action bumps reloadKey.
                AqEmptyState(
                    illustration = AqIllustration.Offline,
                    title = "Could not load chats",
                    body = error,
                    actionLabel = "Try again",
                    onAction = { reloadKey++ },
                    actionPrimary = true,
                )
            } else if (chats.isEmpty()) {
                // A blank query means the account has no chats; otherwise the trimmed text is
                // echoed, e.g. typing "  ana " gives Nothing matches “ana”.
                AqEmptyState(
                    illustration = AqIllustration.EmptySearch,
                    title = if (query.isBlank()) "No chats yet" else "Nothing matches “${query.trim()}”",
                    body = "Try another name.",
                )
            } else {
                LazyColumn(Modifier.fillMaxWidth()) {
                    items(chats, key = { it.key }) { item ->
                        ForwardRow(
                            item = item,
                            selected = selected.any { it.key == item.key },
                            onClick = { toggle(item) },
                        )
                    }
                }
            }
        }

        // ── Selection pills ──────────────────────────────────────────────────
        if (selected.isNotEmpty()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // At most three chips are drawn; the rest are counted, e.g. five selected show
                // three chips and "+2". Removing a chip goes through the same toggle as the rows.
                selected.take(3).forEach { item ->
                    val name = threadCleanName(item.title)
                    AqPersonChip(
                        name = name,
                        onRemove = { toggle(item) },
                        avatarUrl = item.avatarUrl,
                        seed = item.id,
                    )
                }
                if (selected.size > 3) {
                    Text(
                        "+${selected.size - 3}",
                        Modifier.align(Alignment.CenterVertically),
                        color = Aq.muted,
                        style = AqType.subhead,
                    )
                }
            }
        }

        // ── Error while chats are listed (an empty list shows the retry state above) ──
        if (error != null && chats.isNotEmpty()) {
            // Shown under the list both for load failures that kept earlier rows and for send
            // failures.
            Text(
                error.orEmpty(),
                Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
                color = Aq.dangerText,
                style = AqType.caption,
            )
        }

        // ── Send-to button ───────────────────────────────────────────────────
        AqPrimaryButton(
            text = when (selected.size) {
                // With nothing selected the disabled button states the cap instead of an action.
                0 -> "Choose up to $FORWARD_MAX chats"
                1 -> "Send"
                else -> "Send to ${selected.size} chats"
            },
            enabled = selected.isNotEmpty() && !isSending,
            loading = isSending,
            onClick = {
                if (selected.isEmpty() || isSending) return@AqPrimaryButton
                isSending = true
                val targets = selected.map { item ->
                    ForwardTarget(
                        if (item is ChatItem.GroupChat) "group" else "direct",
                        item.id,
                    )
                }
                scope.launch {
                    // Any item that is not a GroupChat is sent as a "direct" target, using the
                    // item's id.
                    try {
                        val results = app.api.forward(sourceKind, message.id, targets)
                        // Per-target results are counted, e.g. three targets with two ok give sent
                        // = 2 and failed = 1.
                        val sent = results.count { it.ok }
                        val failed = results.size - sent
                        AqHaptics.confirm(view)
                        onDone(
                            when {
                                // Cases are tried in order: all of one ok gives "Forwarded", all
                                // ok gives "Forwarded to 3 chats", none ok shows the first
                                // failure's error text or a generic line, and a mix gives
                                // "Forwarded to 2 of 3 chats".
                                failed == 0 && sent == 1 -> "Forwarded"
                                failed == 0 -> "Forwarded to $sent chats"
                                sent == 0 -> results.firstOrNull { !it.ok }?.error
                                    ?.let { "Not forwarded: $it" }
                                    ?: "Could not forward the message."
                                else -> "Forwarded to $sent of ${results.size} chats"
                            },
                        )
                        // The summary is handed to onDone before the sheet closes; isSending is
                        // not reset on this path because the sheet is going away.
                        onDismiss()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // A thrown failure keeps the sheet open with the selection intact and
                        // enables the button again, so the user can retry.
                        error = (e as? ApiException)?.message
                            ?: "Could not forward. Check your connection."
                        isSending = false
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
        )
    }
}

/**
 * Removes the item if its key is already selected, otherwise adds it while under FORWARD_MAX. At
 * the cap, tapping an unselected row only plays the reject haptic and leaves the list unchanged,
 * while a selected row can still be removed. Matching by key, not by object identity, lets a
 * reloaded list still find earlier picks.
 */
internal fun toggle(view: View, selected: MutableState<List<ChatItem>>, item: ChatItem) {
    if (selected.value.any { it.key == item.key }) {
        selected.value = selected.value.filterNot { it.key == item.key }
    } else if (selected.value.size < FORWARD_MAX) {
        // A tap haptic plays only when an item is added; removal is silent.
        AqHaptics.tap(view)
        selected.value = selected.value + item
    } else {
        AqHaptics.reject(view)
    }
}

/** One selectable destination row. */
@Composable
internal fun ForwardRow(item: ChatItem, selected: Boolean, onClick: () -> Unit) {
    // Falls back to "Chat" when the cleaned title is empty, so the label and avatar always get a
    // name.
    val name = threadCleanName(item.title).ifEmpty { "Chat" }
    // Groups show their member count with a singular form, e.g. "Group · 1 member"; direct chats
    // show the customer's location, or "Customer" when it is blank.
    val subline = when (item) {
        is ChatItem.GroupChat ->
            "Group · ${item.group.membersCount} ${if (item.group.membersCount == 1) "member" else "members"}"
        is ChatItem.DirectChat ->
            item.conversation.customer.location.ifBlank { "Customer" }
    }
    // The Checkbox role and a click label that flips between "Forward to" and "Remove" let
    // accessibility services announce both the state and the action.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(
                onClickLabel = (if (selected) "Remove " else "Forward to ") + name,
                role = Role.Checkbox,
                onClick = onClick,
            )
            .heightIn(min = 64.dp)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Groups get the group avatar with its privacy preset; direct chats get the customer
        // avatar, seeded by customer id and showing online and guest state.
        when (item) {
            is ChatItem.GroupChat -> AqGroupAvatar(
                url = item.avatarUrl,
                name = name,
                size = 44.dp,
                privacy = item.group.privacy.preset,
            )
            is ChatItem.DirectChat -> AqAvatar(
                url = item.avatarUrl,
                name = name,
                seed = item.conversation.customer.id,
                size = 44.dp,
                online = item.conversation.customer.online,
                isGuest = item.conversation.customer.isGuest,
            )
        }
        Spacer(Modifier.width(12.dp))
        // The weight takes the width left after the avatar and check circle, so long names and
        // sublines ellipsize instead of pushing the check circle off the row.
        Column(Modifier.weight(1f)) {
            Text(name, color = Aq.text, style = AqType.headline, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                subline,
                color = Aq.muted,
                style = AqType.rowSubtitle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(8.dp))
        // Mirrors the selected flag passed by the sheet; the row keeps no selection state of its
        // own.
        AqCheckCircle(selected = selected, modifier = Modifier.size(24.dp))
    }
}
