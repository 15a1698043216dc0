/*
 * Shows three bottom sheets for a group's info screen: a member's detail card with the actions the
 * viewer is allowed to take on them, a mute-duration picker, and a report form. The member sheet
 * works out every permission up front from the MemberRef, the GroupViewer and the signed-in
 * staffId, then shows only the rows those flags allow. None of the sheets does any work itself;
 * each choice leaves through a callback, and the caller passes progress back in through busy or
 * sending.
 */
package com.pelnotix.staff.ui.groupchat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.data.GroupViewer
import com.pelnotix.staff.data.MemberRef
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqBottomSheet
import com.pelnotix.staff.ui.theme.AqPrimaryButton
import com.pelnotix.staff.ui.theme.AqRadio
import com.pelnotix.staff.ui.theme.AqTag
import com.pelnotix.staff.ui.theme.AqTextField
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqType

/**
 * Renders a single member's card and action rows. When none of the three actions applies, a note
 * takes their place, so the sheet is never left with only the header.
 */
@Composable
fun GroupMemberSheet(
    m: MemberRef,
    v: GroupViewer,
    staffId: Long,
    busy: Boolean,
    onDismiss: () -> Unit,
    onMessage: (Long) -> Unit,
    onSetAdmin: (Boolean) -> Unit,
    onRemove: () -> Unit,
) {
    // A viewer with no key never counts as this member, even if the member's key matches nothing.
    val isSelf = v.key != null && m.key == v.key
    val convId = m.conversationId
    // True only when the member's customerStaffId is set and equals the signed-in staffId; a null
    // id never matches.
    val mine = m.customerStaffId != null && m.customerStaffId == staffId
    // A direct message needs a non-anonymous "customer" with a positive conversation id, and the
    // viewer must be that customer's staff or the owner. A customer with convId 0 gets no Message
    // row.
    val canMessage = !m.anonymous && m.kind == "customer" && convId != null && convId > 0 && (mine || v.isOwner)
    // Promotion is offered only for active staff who are neither the creator nor the viewer, and
    // only when their key starts with "k".
    val canPromote = v.can.promote && m.isStaff && !m.isCreator && !isSelf && m.active && m.key.startsWith("k")
    val canRemove = groupInfoCanRemove(v, m)
    val shownName = groupInfoCleanName(m.name)
    // Takes the first non-empty word for the Message label, so "Ana Lee" gives "Message Ana". A
    // name with no words falls back to the whole cleaned name.
    val firstName = shownName.split(' ').firstOrNull { it.isNotEmpty() } ?: shownName

    AqBottomSheet(onDismiss) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            GroupMemberAvatar(m, 72.dp)
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight with fill = false lets a long name shrink and ellipsize, so the verified
                // seal beside it stays on screen.
                Text(
                    shownName.ifBlank { "Member" },
                    color = if (m.anonymous) Aq.textMuted else Aq.text,
                    style = AqType.titleSmall, textAlign = TextAlign.Center, maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                // The seal is hidden for anonymous members even when they are verified.
                if (m.verified && !m.anonymous) { Spacer(Modifier.width(6.dp)); GroupInfoVerifiedSeal(18.dp) }
            }
            Spacer(Modifier.height(4.dp))
            Text(groupInfoMemberSubtitle(m, v.key), color = Aq.muted, style = AqType.callout, textAlign = TextAlign.Center)
            val joinedLine = groupInfoJoinedLine(m)
            if (joinedLine.isNotEmpty()) {
                Spacer(Modifier.height(2.dp))
                Text(joinedLine, color = Aq.textMuted, style = AqType.caption, textAlign = TextAlign.Center)
            }
            if (m.isAdmin || m.isCreator) {
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (m.isAdmin) AqTag("Group admin")
                    if (m.isCreator) AqTag("Created the group", tone = AqTone.Secondary)
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        // convId is checked again so the compiler can smart-cast it to Long inside the click
        // lambda.
        if (canMessage && convId != null) {
            GroupInfoRow(AqIcons3.chat, "Message $firstName", { onMessage(convId) }, subtitle = "Open your 1:1 chat")
        }
        // One row either grants or revokes admin. onSetAdmin receives the new state, the opposite
        // of isAdmin, and taps are ignored while busy.
        if (canPromote) {
            GroupInfoRow(
                if (m.isAdmin) AqIcons3.userX else AqIcons3.userCheck,
                if (m.isAdmin) "Remove as group admin" else "Make group admin",
                { if (!busy) onSetAdmin(!m.isAdmin) },
                subtitle = if (m.isAdmin) "They keep their membership" else "Admins manage members, privacy and pinned messages",
                showChevron = false,
            )
        }
        // The row stays visible while busy, but taps do nothing until the caller clears busy.
        if (canRemove) {
            GroupInfoRow(
                AqIcons3.userMinus, "Remove from group", { if (!busy) onRemove() },
                tone = AqTone.Danger, titleColor = Aq.dangerText, showChevron = false,
            )
        }
        // Shown only when none of the three action rows rendered.
        if (!canMessage && !canPromote && !canRemove) {
            Text(
                if (isSelf) "This is you." else "There is nothing you can change for this member.",
                color = Aq.muted, style = AqType.callout, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
            )
        }
    }
}

// Footnote on how and when this member joined the group; empty when nothing is known.
private fun groupInfoJoinedLine(m: MemberRef): String {
    // Builds the joined line from two optional parts: a summary of how the member joined and the
    // formatted join date.
    val joined = groupInfoDate(m.joinedAt)
    val byName = m.addedByName?.takeIf { it.isNotBlank() }
    // Any other joinedVia value, null included, leaves the summary empty. An "added" entry with a
    // blank adder name falls back to "Added by an admin".
    val summary = when (m.joinedVia) {
        "create" -> "Created the group"
        "invite" -> "Joined with the invite link"
        "added" -> if (byName != null) "Added by $byName" else "Added by an admin"
        "request" -> "Approved after a join request"
        else -> ""
    }
    // Both parts are joined with a middle dot, for example "Joined with the invite link · <date>".
    // A date on its own becomes "Joined <date>". With neither, the result is empty, and the member
    // sheet then skips the line.
    return when {
        summary.isNotEmpty() && joined.isNotEmpty() -> "$summary \u00b7 $joined"
        summary.isNotEmpty() -> summary
        joined.isNotEmpty() -> "Joined $joined"
        else -> ""
    }
}

/**
 * onPick receives the duration code, not the label. The sheet does not close itself after a pick;
 * that is left to the caller.
 */
@Composable
fun GroupInfoMuteSheet(onDismiss: () -> Unit, onPick: (String) -> Unit) {
    AqBottomSheet(onDismiss, title = "Mute notifications") {
        Text(
            "No notifications from this group on your phones and browsers. Nobody is told that you muted it.",
            color = Aq.muted, style = AqType.callout,
            modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 8.dp),
        )
        // Each entry holds the icon, the code sent to onPick, and the visible label.
        listOf(
            Triple(AqIcons3.clock, "8h", "8 hours"),
            Triple(AqIcons3.calendar, "1w", "1 week"),
            Triple(AqIcons3.bellOff, "always", "Always"),
        ).forEach { (icon, value, label) ->
            GroupInfoRow(icon, label, { onPick(value) }, showChevron = false)
        }
    }
}

/**
 * Collects a reason code and free-text details, then hands both to onSend.
 */
@Composable
fun GroupInfoReportSheet(sending: Boolean, onDismiss: () -> Unit, onSend: (String, String) -> Unit) {
    // rememberSaveable keeps the chosen reason and the typed details across configuration changes;
    // the reason starts as "spam".
    var reason by rememberSaveable { mutableStateOf("spam") }
    var details by rememberSaveable { mutableStateOf("") }
    val reasons = listOf(
        "abusive" to "Abusive or harassing",
        "spam" to "Spam",
        "scam" to "Scam or fraud",
        "inappropriate" to "Inappropriate content",
        "other" to "Something else",
    )
    AqBottomSheet(onDismiss, title = "Report group") {
        Text(
            "The owner reviews every report. Group members are not told who reported.",
            color = Aq.muted, style = AqType.callout,
            modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 6.dp),
        )
        // selectableGroup and the RadioButton role make each whole row one radio option for
        // accessibility, with exactly one reason selected.
        Column(Modifier.selectableGroup()) {
            reasons.forEach { (value, label) ->
                val selected = reason == value
                Row(
                    modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)
                        .selectable(selected, role = Role.RadioButton) { reason = value }
                        .padding(horizontal = 20.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AqRadio(selected)
                    Spacer(Modifier.width(14.dp))
                    Text(label, color = Aq.text, style = AqType.rowTitle)
                }
            }
        }
        // The details field allows up to 1000 characters and grows from 3 to 6 lines.
        AqTextField(
            value = details, onValueChange = { details = it },
            label = "Details (optional)", placeholder = "What happened?",
            maxLength = 1000,
            singleLine = false, minLines = 3, maxLines = 6,
            modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 8.dp),
        )
        // Sends the reason code and the details as typed; the details may be empty.
        AqPrimaryButton(
            "Send report", onClick = { onSend(reason, details) },
            loading = sending,
            modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 16.dp, end = 20.dp),
        )
    }
}
