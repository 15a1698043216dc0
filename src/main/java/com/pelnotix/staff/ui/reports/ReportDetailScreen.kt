/*
 * Renders the staff detail view for a single report, driven by the view model's state flow.
 * ReportDetailScreen starts loading for the requested id and shows one of three things: the report
 * body, an error with retry, or loading skeletons. The body stacks cards for the meta line, the
 * reported group, both parties, details, a preview of recent messages, status chips, a private
 * note and quick block or disable actions. Every change goes back through callbacks into the view
 * model. The only local state is the note draft and two confirmation-dialog flags. The message
 * preview groups consecutive bubbles into runs and outlines the reported message.
 */
package com.pelnotix.staff.ui.reports

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.pelnotix.staff.data.Message
import com.pelnotix.staff.data.Report
import com.pelnotix.staff.data.ReportParty
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.owner.ChatPrivateCard
import com.pelnotix.staff.ui.reviews.ReviewsAppear
import com.pelnotix.staff.ui.reviews.ReviewsCardSkeleton
import com.pelnotix.staff.ui.reviews.ReviewsErrorState
import com.pelnotix.staff.ui.reviews.ReviewsSnackHost
import com.pelnotix.staff.ui.reviews.ReviewsToastsEffect
import com.pelnotix.staff.ui.reviews.reviewsAgo
import com.pelnotix.staff.ui.reviews.reviewsDateTime
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqAvatar
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqChipItem
import com.pelnotix.staff.ui.theme.AqDestructiveButton
import com.pelnotix.staff.ui.theme.AqDialog
import com.pelnotix.staff.ui.theme.AqFilterChips
import com.pelnotix.staff.ui.theme.AqGroupAvatar
import com.pelnotix.staff.ui.theme.AqPrimaryButton
import com.pelnotix.staff.ui.theme.AqSecondaryButton
import com.pelnotix.staff.ui.theme.AqSectionHeader
import com.pelnotix.staff.ui.theme.AqSenderName
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqSystemPill
import com.pelnotix.staff.ui.theme.AqTag
import com.pelnotix.staff.ui.theme.AqTextField
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqTopBar
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.theme.aqBubble
import com.pelnotix.staff.ui.theme.chatWallpaper
import com.pelnotix.staff.util.Fmt

/** Longest owner note the note field accepts. */
private const val REPORTS_NOTE_MAX = 1000

/**
 * Entry point for the screen. It owns the snackbar host and reads all data from the model's state.
 * The caller supplies navigation to the reporter chat, and optionally to the subject group.
 * onOpenSubjectChat defaults to a no-op.
 */
@Composable
fun ReportDetailScreen(
    reportId: Long,
    onBack: () -> Unit,
    onOpenReporterChat: (Long) -> Unit,
    model: ReportsDetailViewModel = viewModel(),
    onOpenSubjectChat: (Long) -> Unit = {},
) {
    val state by model.state.collectAsStateWithLifecycle()
    // Remembered so the same host survives recomposition. It is shared by the toast effect and by
    // ReviewsSnackHost at the bottom of the Box.
    val snack = remember { SnackbarHostState() }
    // Keyed on reportId, so start runs once per id rather than on every recomposition, and runs
    // again if the screen is reused for another report.
    LaunchedEffect(reportId) { model.start(reportId) }
    ReviewsToastsEffect(model.toasts, snack)
    // The state may still hold a previously loaded report with another id. Filtering by id makes
    // that stale report count as absent, so the skeleton or error shows instead of the wrong
    // report.
    val report = state.report?.takeIf { it.id == reportId }
    Box(Modifier.fillMaxSize().background(Aq.sand)) {
        Column(Modifier.fillMaxSize()) {
            AqTopBar(
                title = "Report #$reportId",
                onBack = onBack,
                subtitle = report?.let { Report.statusLabel(it.status) + " · " + reviewsAgo(it.createdAt) },
            )
            // The branches are checked in order. A loaded report always wins. The error view needs
            // both an error and no load in progress, so a retry that is running shows skeletons
            // even though the old error is still set.
            when {
                report != null -> ReportsDetailBody(
                    report = report,
                    messages = state.messages,
                    savingStatus = state.savingStatus,
                    savingNote = state.savingNote,
                    acting = state.acting,
                    customerBlocked = state.customerBlocked,
                    staffDisabled = state.staffDisabled,
                    onOpenChat = onOpenReporterChat,
                    onOpenGroup = onOpenSubjectChat,
                    onSetStatus = { code -> model.setStatus(code) },
                    onSaveNote = { note -> model.saveNote(note) },
                    onSetCustomerBlocked = { id, block -> model.setCustomerBlocked(id, block) },
                    onSetStaffDisabled = { id, disabled -> model.setStaffDisabled(id, disabled) },
                    hidden = state.hidden,
                )
                state.error != null && !state.loading -> ReviewsErrorState(
                    title = "Could not load this report",
                    message = state.error ?: "",
                    onRetry = { model.load() },
                )
                else -> Column(Modifier.fillMaxSize().padding(top = 6.dp)) {
                    ReviewsCardSkeleton(rows = 2)
                    ReviewsCardSkeleton(rows = 1)
                    ReviewsCardSkeleton(height = 180.dp)
                }
            }
        }
        // Drawn after the Column inside the Box, so it sits above the content. It is pinned to the
        // bottom, clear of the navigation bar.
        ReviewsSnackHost(snack, Modifier.align(Alignment.BottomCenter).navigationBarsPadding())
    }
}

@Composable
private fun ReportsDetailBody(
    report: Report,
    messages: List<Message>,
    savingStatus: Boolean,
    savingNote: Boolean,
    acting: Boolean,
    customerBlocked: Boolean?,
    staffDisabled: Boolean?,
    onOpenChat: (Long) -> Unit,
    onOpenGroup: (Long) -> Unit,
    onSetStatus: (String) -> Unit,
    onSaveNote: (String) -> Unit,
    onSetCustomerBlocked: (Long, Boolean) -> Unit,
    onSetStaffDisabled: (Long, Boolean) -> Unit,
    hidden: Boolean = false,
) {
    // Keyed on report.id, so the draft resets to the saved note only when the report changes. It
    // does not reset when the same report's ownerNote is updated, which leaves the user's typing
    // intact.
    var noteDraft by remember(report.id) { mutableStateOf(report.ownerNote ?: "") }
    // These dialog flags live outside any card. The dialogs below are placed after the scrolling
    // Column, not inside it.
    var confirmBlock by remember { mutableStateOf(false) }
    var confirmDisable by remember { mutableStateOf(false) }
    // Leading and trailing whitespace is ignored. With a saved note "ok" and a draft "ok  ",
    // noteDirty is false and Save stays disabled. A null saved note compares as an empty string.
    val noteDirty = noteDraft.trim() != (report.ownerNote ?: "").trim()
    val customer = report.customer
    val staff = report.staff

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(top = 6.dp, bottom = 40.dp),
    ) {
        ReviewsAppear(0) {
            AqCard(verticalPadding = 18.dp) {
                ReportsMetaLine(
                    AqIcons3.info,
                    Report.statusLabel(report.status) + " · " + reviewsDateTime(report.createdAt),
                )
            }
        }

        if (report.isGroup) {
            ReviewsAppear(1) { ReportsGroupCard(report, onOpenGroup, hidden) }
        }

        // Group reports are about a group, so this section only shows who filed the report.
        // One-to-one reports show both people.
        AqSectionHeader(title = if (report.isGroup) "Reported by" else "People")
        ReviewsAppear(2) {
            AqCard {
                ReportsPartyRow("Customer", report.customer, "Customer")
                Spacer(Modifier.height(12.dp))
                ReportsPartyRow("Staff", report.staff, "Staff member")
            }
        }

        AqSectionHeader(title = "Details")
        AqCard {
            // Null or blank details show a muted placeholder. The text style is still chosen from
            // the raw details string.
            val details = report.details ?: ""
            Text(
                details.ifBlank { "No details were written." },
                style = AqType.forText(details, AqType.body),
                color = if (details.isBlank()) Aq.muted else Aq.text,
            )
        }

        AqSectionHeader(title = if (report.isGroup) "Last messages in the group" else "Last messages")
        // Group reports point at groupMessageId and one-to-one reports at messageId. Null or
        // non-positive ids end up highlighting no bubble.
        val focusId = if (report.isGroup) report.groupMessageId else report.messageId
        // When hidden, the preview is replaced by a privacy card. Status, note and quick actions
        // stay usable.
        if (hidden) {
            ChatPrivateCard(
                title = "Messages are private",
                message = "Chats are private to staff \u2014 set by the platform admin. You can still review this report, change its status and use the quick actions.",
            )
        } else {
            ReportsMessagesPreview(messages, focusId, report.isGroup)
        }
        val conversationId = report.conversationId
        // The chat button needs a visible one-to-one report with a positive conversation id. Null
        // or 0 hides it.
        if (!hidden && !report.isGroup && conversationId != null && conversationId > 0) {
            Spacer(Modifier.height(10.dp))
            AqPrimaryButton(
                "Open chat",
                { onOpenChat(conversationId) },
                Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                icon = AqIcons3.chat,
            )
        }

        AqSectionHeader(title = "Status")
        // Taps are dropped while a status save is in flight, so overlapping status updates are not
        // sent. The chip matching report.status is shown as selected.
        AqFilterChips(Report.STATUSES.map { AqChipItem(it, Report.statusLabel(it)) }, report.status, onSelect = { code -> if (!savingStatus) onSetStatus(code) })

        AqSectionHeader(title = "Your note")
        AqCard {
            AqTextField(
                value = noteDraft,
                onValueChange = { noteDraft = it },
                placeholder = "Only you can see this note",
                maxLength = REPORTS_NOTE_MAX,
                singleLine = false,
                minLines = 3,
                maxLines = 8,
            )
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(AqIcons3.lock, null, tint = Aq.textMuted, modifier = Modifier.size(14.dp))
                Spacer(Modifier.width(6.dp))
                Text("Private to you", color = Aq.textMuted, style = AqType.caption, modifier = Modifier.weight(1f))
                // The click is guarded again for dirty and not saving, in addition to enabled. The
                // untrimmed draft is sent; trimming is used only for the dirty comparison.
                AqSecondaryButton(
                    "Save note",
                    { if (noteDirty && !savingNote) onSaveNote(noteDraft) },
                    loading = savingNote,
                    enabled = noteDirty,
                    compact = true,
                )
            }
        }

        AqSectionHeader(title = "Quick actions")
        if (report.isGroup) {
            AqCard {
            }
        } else when {
            // Staff-filed reports offer blocking the customer. Customer-filed reports, handled
            // next, offer disabling the staff member. Each branch also needs the corresponding
            // party to be non-null, otherwise the fallback card is used.
            report.reporterType == "staff" && customer != null -> AqCard {
                val customerName = customer.name
                Text(
                    if (customerBlocked == true) "$customerName is blocked and cannot send messages."
                    else "Stop $customerName from sending messages to your staff.",
                    color = Aq.muted,
                    style = AqType.callout,
                )
                Spacer(Modifier.height(12.dp))
                // Only an explicit true counts as blocked. Null (not yet known) and false both
                // show the Block button.
                if (customerBlocked == true) {
                    AqSecondaryButton(
                        "Unblock customer",
                        { onSetCustomerBlocked(customer.id, false) },
                        Modifier.fillMaxWidth(),
                        loading = acting,
                    )
                } else {
                    // Blocking opens a confirmation dialog first, while unblocking above calls
                    // back immediately. Both buttons show loading while acting is true.
                    AqDestructiveButton(
                        "Block customer",
                        { confirmBlock = true },
                        Modifier.fillMaxWidth(),
                        loading = acting,
                        icon = AqIcons3.userX,
                    )
                }
            }
            report.reporterType == "customer" && staff != null -> AqCard {
                val staffName = staff.name
                Text(
                    if (staffDisabled == true) "$staffName's account is disabled."
                    else "Take $staffName's account offline until you have looked into this.",
                    color = Aq.muted,
                    style = AqType.callout,
                )
                Spacer(Modifier.height(12.dp))
                // Follows the same rule as the customer case: only true shows Enable. Null or
                // false shows Disable, which goes through confirmation.
                if (staffDisabled == true) {
                    AqSecondaryButton(
                        "Enable staff account",
                        { onSetStaffDisabled(staff.id, false) },
                        Modifier.fillMaxWidth(),
                        loading = acting,
                    )
                } else {
                    AqDestructiveButton(
                        "Disable staff account",
                        { confirmDisable = true },
                        Modifier.fillMaxWidth(),
                        loading = acting,
                        icon = AqIcons3.lock,
                    )
                }
            }
            else -> AqCard {
            }
        }
    }

    // The flag is cleared before calling back, so the dialog closes even when customer is null. In
    // that case the dialog falls back to a generic name and the callback is skipped.
    if (confirmBlock) {
        val customerName = customer?.name ?: "The customer"
        AqDialog(
            onDismiss = { confirmBlock = false },
            title = "Block this customer?",
            body = "$customerName will not be able to send messages any more. You can unblock them later.",
            confirmLabel = "Block",
            destructive = true,
            onConfirm = {
                confirmBlock = false
                customer?.let { onSetCustomerBlocked(it.id, true) }
            },
        )
    }
    // Mirrors the block dialog. It is dismissed first, and the callback only fires if staff is
    // still present.
    if (confirmDisable) {
        val staffName = staff?.name ?: "This staff member"
        AqDialog(
            onDismiss = { confirmDisable = false },
            title = "Disable this staff account?",
            body = "$staffName will not be able to sign in or answer customers until you enable the account again.",
            confirmLabel = "Disable",
            destructive = true,
            onConfirm = {
                confirmDisable = false
                staff?.let { onSetStaffDisabled(it.id, true) }
            },
        )
    }
}

@Composable
private fun ReportsMetaLine(icon: ImageVector, text: String) {
    // A small icon-plus-text row. The text is capped at two lines with an ellipsis.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, tint = Aq.textMuted, modifier = Modifier.size(15.dp))
        Spacer(Modifier.width(6.dp))
        Text(
            text,
            color = Aq.muted,
            style = AqType.rowSubtitle,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun ReportsGroupCard(report: Report, onOpenGroup: (Long) -> Unit, hidden: Boolean = false) {
    // A null or blank group name falls back to "Group" for both the avatar and the title.
    val name = report.groupName?.takeIf { it.isNotBlank() } ?: "Group"
    AqCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AqGroupAvatar(null, name, 48.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("Reported group", color = Aq.muted, style = AqType.caption)
                Text(
                    name,
                    color = Aq.text,
                    style = AqType.headline,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // A deleted group keeps its card but gains a neutral Deleted tag beside the name.
            if (report.groupDeleted) {
                Spacer(Modifier.width(8.dp))
                AqTag("Deleted", tone = AqTone.Neutral)
            }
        }
        val groupId = report.groupId
        // Open group needs a positive id and a group that still exists. A deleted group instead
        // shows a notice. That notice only promises kept messages when they are not hidden,
        // because hidden replaces the preview.
        if (groupId != null && groupId > 0 && !report.groupDeleted) {
            Spacer(Modifier.height(14.dp))
            AqSecondaryButton(
                "Open group",
                { onOpenGroup(groupId) },
                Modifier.fillMaxWidth(),
                icon = AqIcons3.users,
            )
        } else if (report.groupDeleted) {
            Spacer(Modifier.height(10.dp))
            Text(
                if (hidden) "This group was deleted."
                else "This group was deleted. Its last messages are kept below for your review.",
                color = Aq.muted,
                style = AqType.rowSubtitle,
            )
        }
    }
}

@Composable
private fun ReportsPartyRow(label: String, party: ReportParty?, fallbackName: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A missing party or a blank name uses fallbackName, so a null customer shows "Customer".
        // The avatar then gets id 0L and a null url.
        val name = party?.name?.takeIf { it.isNotBlank() } ?: fallbackName
        AqAvatar(party?.avatarUrl, name, party?.id ?: 0L, 44.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(label, color = Aq.muted, style = AqType.caption)
            Text(
                listOfNotNull(Fmt.flag(party?.countryCode).takeIf { it.isNotEmpty() }, name).joinToString(" "),
                color = Aq.text,
                style = AqType.rowTitleStrong,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** The one-line text shown for a message, depending on its type. */
private fun reportsPreviewText(m: Message): String {
    // A null body is treated as empty, which also gives plain text messages an empty preview.
    val body = m.body ?: ""
    // Examples: an image with a blank body gives "Photo", and one with body "hi" gives "Photo:
    // hi". A file with no media name gives "Document". A voice message appends Fmt.duration of the
    // media duration, which receives null when media is missing.
    return when (m.type) {
        "voice" -> "Voice message " + Fmt.duration(m.media?.durationMs)
        "image" -> if (body.isBlank()) "Photo" else "Photo: $body"
        "file" -> {
            val fileName = m.media?.name ?: ""
            if (fileName.isBlank()) "Document" else "Document: $fileName"
        }
        else -> body
    }
}

/**
 * Only voice, image and file get an icon. Other types render as text alone.
 */
private fun reportsTypeIcon(type: String): ImageVector? = when (type) {
    "voice" -> AqIcons3.mic
    "image" -> AqIcons3.image
    "file" -> AqIcons3.file
    else -> null
}

/**
 * Which side a bubble sits on. In a group every message is "incoming",
 * in a 1-to-1 the right side is the staff account.
 */
private fun reportsOwnSide(m: Message, isGroup: Boolean): Boolean = if (isGroup) false else m.isMine

/**
 * The last messages of the conversation rendered as chat bubbles on the chat
 * wallpaper. The bubble for the reported message is outlined in the danger colour.
 */
@Composable
private fun ReportsMessagesPreview(messages: List<Message>, reportedMessageId: Long?, isGroup: Boolean) {
    // BoxWithConstraints exposes the width left after the outer and inner padding. That width
    // sizes the bubbles.
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .clip(AqShapes.card)
            .chatWallpaper()
            .border(1.dp, Aq.border, AqShapes.card)
            .padding(horizontal = 8.dp, vertical = 10.dp),
    ) {
        // Bubbles may take 82% of the available width. For example, 300.dp gives a maximum of
        // 246.dp.
        val maxBubble = maxWidth * 0.82f
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
            if (messages.isEmpty()) {
                // An empty list shows a single pill instead of bubbles.
                AqSystemPill(text = "No messages to show")
            } else {
                messages.forEachIndexed { index, m ->
                    val next = messages.getOrNull(index + 1)
                    val own = reportsOwnSide(m, isGroup)
                    // A bubble ends its run when no message follows, the next is a system message,
                    // or the next sits on the other side. In groups, a change of sender key also
                    // ends the run. For group messages from A, A, B, only the second A and B end
                    // runs.
                    val lastInRun = next == null || next.isSystem || reportsOwnSide(next, isGroup) != own ||
                        (isGroup && next.sender?.key != m.sender?.key)
                    ReportsBubble(
                        message = m,
                        isOwn = own,
                        lastInRun = lastInRun,
                        isGroup = isGroup,
                        reported = reportedMessageId != null && reportedMessageId > 0 && m.id == reportedMessageId,
                        maxBubble = maxBubble,
                    )
                }
            }
        }
    }
}

@Composable
private fun ReportsBubble(
    message: Message,
    isOwn: Boolean,
    lastInRun: Boolean,
    isGroup: Boolean,
    reported: Boolean,
    maxBubble: androidx.compose.ui.unit.Dp,
) {
    // System messages skip sender, content and time entirely. The pill text prefers the system
    // text, then the body, then an empty string.
    if (message.isSystem) {
        AqSystemPill(text = message.system?.text ?: message.body ?: "", leadingIcon = AqIcons3.info)
        return
    }
    // The text and time colours depend on which side the bubble is on.
    val ink = if (isOwn) Aq.onBubbleOwn else Aq.bubbleInText
    val time = if (isOwn) Aq.bubbleOwnTime else Aq.bubbleInTime
    Column(
        Modifier.fillMaxWidth().padding(vertical = if (lastInRun) 4.dp else 1.dp),
        horizontalAlignment = if (isOwn) Alignment.End else Alignment.Start,
    ) {
        if (reported) {
            AqTag(
                "Reported message",
                Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
                tone = AqTone.Danger,
            )
        }
        // The border is applied before the 3.dp padding. This draws the danger outline at the
        // outer edge with a small gap around the bubble itself.
        Box(
            Modifier
                .widthIn(max = maxBubble)
                .then(
                    if (reported) Modifier
                        .border(2.dp, Aq.danger, AqShapes.field)
                        .padding(3.dp)
                    else Modifier,
                ),
        ) {
            Column(Modifier.aqBubble(isOwn, lastInRun)) {
                val sender = message.sender
                // In groups, the name comes only from a present sender, so a group message without
                // a sender shows no name. In one-to-one chats, a blank senderName falls back to
                // Staff or Customer by side, with "(automatic)" appended for automatic messages.
                when {
                    isGroup && sender != null -> AqSenderName(
                        name = sender.name,
                        color = Aq.member(sender.color),
                        anonymous = sender.anonymous,
                        roleLabel = if (sender.isAdmin) "Admin" else null,
                    )
                    !isGroup -> {
                        val name = message.senderName.takeIf { it.isNotBlank() }
                            ?: if (isOwn) "Staff" else "Customer"
                        Text(
                            if (message.isAuto) "$name (automatic)" else name,
                            color = if (isOwn) Aq.bubbleOwnQuoteBar else Aq.bubbleInQuoteBar,
                            style = AqType.quoteTitle,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }

                when {
                    // A deleted message shows a fixed notice instead of any content. This takes
                    // precedence over its type and body.
                    message.deleted -> Row(Modifier.padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(AqIcons3.trash, null, tint = time, modifier = Modifier.size(14.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("This message was deleted", color = time, style = AqType.callout)
                    }
                    else -> {
                        val icon = reportsTypeIcon(message.type)
                        val text = reportsPreviewText(message)
                        // The content row is skipped when there is no icon and the text is blank,
                        // for example a plain message with an empty body. Voice, image and file
                        // messages always have an icon.
                        if (icon != null || text.isNotBlank()) {
                            Row(Modifier.padding(top = 2.dp), verticalAlignment = Alignment.Top) {
                                if (icon != null) {
                                    Icon(icon, null, tint = time, modifier = Modifier.padding(top = 3.dp).size(15.dp))
                                    Spacer(Modifier.width(6.dp))
                                }
                                Text(text, color = ink, style = AqType.forText(text, AqType.bubble))
                            }
                        }
                    }
                }

                Row(Modifier.padding(top = 3.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.End) {
                    // The edited marker needs an editedAt value and a message that is not deleted.
                    // It precedes the timestamp, and the whole row is pushed to the end.
                    if (message.editedAt != null && !message.deleted) {
                        Text("edited ", color = time, style = AqType.edited)
                    }
                    Text(reviewsDateTime(message.createdAt), color = time, style = AqType.meta, maxLines = 1)
                }
            }
        }
    }
}
