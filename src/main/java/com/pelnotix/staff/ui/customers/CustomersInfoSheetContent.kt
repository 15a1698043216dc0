/*
 * Renders the scrollable body of a customer info sheet: an identity header, chat access, a label
 * picker, a private note and block or report actions. The caller owns all editable state, so chip
 * taps, note edits and the report and block buttons only write into the passed MutableState
 * values, and the caller reacts to them. Saves go straight to the view model with the customer id,
 * and the shared saving flag in the state drives every save button's spinner. The dirty flags are
 * plain Booleans fixed at construction, so the save buttons appear or vanish only when the caller
 * builds this content again with new values.
 */
package com.pelnotix.staff.ui.customers

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.pelnotix.staff.data.Customer
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.common.hexColor
import com.pelnotix.staff.ui.owner.ChatPrivateCard
import com.pelnotix.staff.ui.reviews.ReviewsLabelChip
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqAvatar
import com.pelnotix.staff.ui.theme.AqDestructiveButton
import com.pelnotix.staff.ui.theme.AqGhostButton
import com.pelnotix.staff.ui.theme.AqPrimaryButton
import com.pelnotix.staff.ui.theme.AqSectionHeader
import com.pelnotix.staff.ui.theme.AqSecondaryButton
import com.pelnotix.staff.ui.theme.AqTag
import com.pelnotix.staff.ui.theme.AqTextField
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqType

/**
 * Info sheet body: the customer identity header, the chat action,
 * the label picker, the private note and the safety actions
 * (report to the owner, block / unblock).
 */
internal class CustomersInfoSheetContent(
    private val customer: Customer,
    private val chatLocked: Boolean,
    private val chatId: Long?,
    private val onOpenChat: (Long) -> Unit,
    private val labelsDirty: Boolean,
    private val viewModel: CustomersViewModel,
    private val picked: MutableState<Set<Long>>,
    private val note: MutableState<String>,
    private val noteDirty: Boolean,
    private val state: State<CustomersState>,
    private val reporting: MutableState<Boolean>,
    private val confirmBlock: MutableState<Boolean>,
) {
    /**
     * An extension operator on ColumnScope, so it can only be invoked where a ColumnScope receiver
     * is in scope; it reads the chosen labels and the saving and loading flags through state.value
     * at composition time.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // heightIn caps the sheet at 640dp and verticalScroll lets taller content scroll within
        // that cap; padding comes after the scroll modifier, so the 20dp side inset belongs to the
        // scrolled content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 640.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AqAvatar(
                    name = customer.displayName,
                    seed = customer.id,
                    url = customer.avatarUrl,
                    size = 64.dp,
                    online = customer.online,
                    isGuest = customer.isGuest,
                )
                Spacer(Modifier.width(14.dp))
                // weight(1f) gives the text column whatever width is left after the 64dp avatar
                // and the 14dp spacer, so a long name wraps to two lines and then ellipsizes
                // instead of squeezing the avatar.
                Column(Modifier.weight(1f)) {
                    Text(
                        customer.displayName,
                        color = Aq.text,
                        style = AqType.titleSmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The status line is drawn in the success color only while the customer is
                    // online, and in the muted color otherwise.
                    Text(
                        customer.customersStatusLine(),
                        color = if (customer.online) Aq.successText else Aq.muted,
                        style = AqType.callout,
                        maxLines = 2,
                    )
                    Spacer(Modifier.height(6.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // A registered customer gets a Success "Saved chat" tag and anyone else a
                        // Neutral "Guest" tag; a blocked customer also gets a Danger "Blocked" tag
                        // beside it.
                        AqTag(
                            text = if (customer.isRegistered) "Saved chat" else "Guest",
                            tone = if (customer.isRegistered) AqTone.Success else AqTone.Neutral,
                        )
                        if (customer.blocked) AqTag(text = "Blocked", tone = AqTone.Danger)
                    }
                }
            }
            // orEmpty maps a null email to an empty string, so null, empty and whitespace-only
            // emails all skip this row; an email of "  " is blank and is not shown.
            if (!customer.email.orEmpty().isBlank()) {
                Spacer(Modifier.height(10.dp))
                Text(
                    customer.email.orEmpty(),
                    color = Aq.muted,
                    style = AqType.rowSubtitle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            Spacer(Modifier.height(16.dp))
            // Chat: the chats-private lock, the open action, or a note that no chat exists yet
            if (chatLocked && chatId != null && chatId > 0) {
                // Reached only when chats are locked and the chat id is positive; a locked
                // customer whose id is null, zero or negative falls through to the no-chat text
                // instead.
                ChatPrivateCard(
                    message = "Chats are private to staff in this business. Set by the platform admin.",
                )
            } else if (chatId != null && chatId > 0) {
                // Shown when chats are not locked and the id is positive; the click hands that id
                // to onOpenChat.
                AqPrimaryButton(
                    text = "Open chat",
                    onClick = { onOpenChat(chatId) },
                    icon = AqIcons3.chat,
                    modifier = Modifier.fillMaxWidth(),
                )
            } else {
                Text(
                    "This customer has not started a chat yet.",
                    color = Aq.muted,
                    style = AqType.callout,
                )
            }

            AqSectionHeader(title = "Labels", topPadding = 0.dp)
            // Until the labels have loaded this shows the loading text, even if the list is empty,
            // so the no-labels hint appears only after loading has finished.
            if (!state.value.labelsLoaded) {
                Text(
                    "Loading your labels…",
                    color = Aq.textMuted,
                    style = AqType.rowSubtitle,
                )
            } else if (state.value.labels.isEmpty()) {
                Text(
                    "You have no labels yet. Make them in Me, Labels.",
                    color = Aq.muted,
                    style = AqType.rowSubtitle,
                )
            } else {
                // A horizontal scroll keeps every chip on one row, however many labels there are.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    for (g in state.value.labels) {
                        // on is read at composition and the click toggles membership in the set;
                        // with picked {3, 7}, tapping label 7 gives {3}, and tapping label 5 gives
                        // {3, 5, 7}.
                        val on = g.id in picked.value
                        ReviewsLabelChip(
                            name = g.name,
                            color = hexColor(g.color),
                            selected = on,
                            onClick = {
                                picked.value = if (on) picked.value - g.id else picked.value + g.id
                            },
                        )
                    }
                }
                // The save button exists only while the caller reports the choice as changed, and
                // it sends the picked ids as a list in the set's iteration order.
                if (labelsDirty) {
                    Spacer(Modifier.height(10.dp))
                    // loading follows the shared saving flag, so any save in progress shows a
                    // spinner on this button, the note button and the unblock button alike.
                    AqSecondaryButton(
                        text = "Save labels",
                        onClick = { viewModel.saveLabels(customer.id, picked.value.toList()) },
                        loading = state.value.saving,
                        compact = true,
                    )
                }
            }

            AqSectionHeader(title = "Private note", topPadding = 0.dp)
            // Edits change only the caller's note state, capped at 1000 characters, and nothing is
            // persisted until Save note is pressed.
            AqTextField(
                value = note.value,
                onValueChange = { note.value = it },
                placeholder = "Only staff can see this note",
                maxLength = 1000,
                singleLine = false,
                minLines = 2,
                maxLines = 6,
            )
            // As with labels, the save button depends on the caller's dirty flag and sends the
            // whole current note text.
            if (noteDirty) {
                Spacer(Modifier.height(10.dp))
                AqSecondaryButton(
                    text = "Save note",
                    onClick = { viewModel.saveNote(customer.id, note.value) },
                    loading = state.value.saving,
                    compact = true,
                )
            }
            // Report escalates to the owner, so it only shows once there is a chat
            AqSectionHeader(title = "Safety", topPadding = 0.dp)
            if (chatId != null && chatId > 0) {
                // Pressing this only sets the reporting flag to true; the caller decides what the
                // report flow shows.
                AqGhostButton(
                    text = "Report to the owner",
                    onClick = { reporting.value = true },
                    icon = AqIcons3.flag,
                    tint = Aq.warningText,
                )
            }
            Spacer(Modifier.height(6.dp))
            // Unblocking calls the view model at once, while blocking only sets confirmBlock, so a
            // block waits for the caller's confirmation and an unblock does not.
            if (customer.blocked) {
                AqSecondaryButton(
                    text = "Unblock customer",
                    onClick = { viewModel.setBlocked(customer.id, false) },
                    loading = state.value.saving,
                    modifier = Modifier.fillMaxWidth(),
                )
            } else {
                AqDestructiveButton(
                    text = "Block customer",
                    onClick = { confirmBlock.value = true },
                    icon = AqIcons3.userX,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Bottom spacing so the last button is not flush with the sheet edge when scrolled to
            // the end.
            Spacer(Modifier.height(8.dp))
        }
    }
}
