/*
 * Shows a bottom sheet with when a group message was sent and who has read it. ThreadReceiptsSheet
 * keeps three pieces of remembered state: the loaded receipts, an error text and an attempt
 * counter. A LaunchedEffect keyed on the message id and that counter fills this state from the
 * API. From that state the sheet body picks one of three views: skeleton rows while loading, an
 * error panel whose button bumps the counter, or the read summary and list. ThreadReceiptRow draws
 * each entry in that list.
 */
package com.pelnotix.staff.ui.thread

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.pelnotix.staff.app
import com.pelnotix.staff.data.ApiException
import com.pelnotix.staff.data.MemberRef
import com.pelnotix.staff.data.Message
import com.pelnotix.staff.data.Receipts
import com.pelnotix.staff.data.groupReceipts
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqAnonAvatar
import com.pelnotix.staff.ui.theme.AqAvatar
import com.pelnotix.staff.ui.theme.AqBottomSheet
import com.pelnotix.staff.ui.theme.AqEmptyState
import com.pelnotix.staff.ui.theme.AqIconTile
import com.pelnotix.staff.ui.theme.AqIllustration
import com.pelnotix.staff.ui.theme.AqSkeletonRow
import com.pelnotix.staff.ui.theme.AqTag
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.util.Fmt

import java.util.concurrent.CancellationException

/**
 * Message info sheet: when the message was sent and who has read it.
 */
@Composable
fun ThreadReceiptsSheet(groupId: Long, m: Message, onDismiss: () -> Unit) {
    val app = LocalContext.current.app
    var receipts by remember { mutableStateOf<Receipts?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var attempt by remember { mutableIntStateOf(0) }
    // Loads the receipts; bumping `attempt` re-runs the load after a failure.
    LaunchedEffect(m.id, attempt) {
        // Clearing the error first means a retry after a failure falls back to skeleton rows,
        // since receipts is still null then. When only m.id changes, the previous receipts stay on
        // screen until the new ones arrive.
        error = null
        try {
            receipts = app.api.groupReceipts(groupId, m.id)
        } catch (ce: CancellationException) {
            // Cancellation is rethrown so the effect stops when a key changes or the sheet leaves
            // composition, and is not shown as an error.
            throw ce
        } catch (e: Exception) {
            // Only an ApiException's message reaches the user. Any other exception, or an
            // ApiException with a null message, gets the fixed text.
            error = (e as? ApiException)?.message ?: "Could not load the message info."
        }
    }

    AqBottomSheet(onDismiss = onDismiss, title = "Message info") {
        // When the message was sent.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AqIconTile(AqIcons3.clock, tone = AqTone.Neutral)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("Sent", style = AqType.subhead, color = Aq.text)
                // A createdMs of zero or below gives an empty subtitle instead of a formatted
                // timestamp.
                val s = if (m.createdMs > 0)
                    "${Fmt.dayLabel(m.createdMs)} · ${Fmt.clock(m.createdMs)}" else ""
                Text(s, style = AqType.rowSubtitle, color = Aq.muted)
            }
        }
        when {
            // Both values being null means the load is still in flight.
            receipts == null && error == null -> {
                repeat(3) { AqSkeletonRow(height = 42.dp) }
            }
            // This branch is reached only once error is set.
            receipts == null -> {
                AqEmptyState(
                    illustration = AqIllustration.Offline,
                    title = "Could not load",
                    body = error ?: "Try again.",
                    actionLabel = "Try again",
                    onAction = { attempt++ },
                    actionPrimary = true,
                )
            }
            else -> {
                // The earlier branches rule out null here. The !! is still needed because a
                // delegated state property cannot be smart-cast.
                val r = receipts!!
                // Read summary.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AqIconTile(AqIcons3.checkCheck, tone = AqTone.Accent)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text("Read by ${r.readCount} of ${r.total}", style = AqType.subhead, color = Aq.text)
                        // The total > 0 guard keeps "0 of 0" from claiming everyone has seen it.
                        // For example, 5 of 5 shows "Everyone has seen it", while 0 of 0 or 3 of 5
                        // shows the other text.
                        val msg = if (r.readCount >= r.total && r.total > 0)
                            "Everyone has seen it" else "The rest have not opened it yet"
                        Text(msg, style = AqType.rowSubtitle, color = Aq.muted)
                    }
                }
                if (r.readBy.isEmpty()) {
                    Text("Nobody has read it yet.",
                        modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                        color = Aq.muted, style = AqType.callout)
                } else {
                    // The height cap lets a long list scroll inside the sheet instead of pushing
                    // its height past 380dp.
                    Box(Modifier.fillMaxWidth().heightIn(max = 380.dp)) {
                        LazyColumn(Modifier.fillMaxWidth()) {
                            // Rows are keyed by ref.key, so two entries with the same key would
                            // make the LazyColumn throw.
                            items(r.readBy, key = { it.key }) { ref ->
                                ThreadReceiptRow(ref)
                            }
                        }
                    }
                    // The read-by list may be partial; the remainder is shown as a count.
                    val hidden = r.readCount - r.readBy.size
                    // For example, readCount 12 with 10 listed gives "and 2 others", and a gap of
                    // 1 gives "and 1 other". When partial is false, no line is shown even if the
                    // counts differ.
                    if (r.partial && hidden > 0) {
                        Text("and $hidden ${if (hidden == 1) "other" else "others"}",
                            modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                            color = Aq.muted, style = AqType.callout)
                    }
                }
            }
        }
    }
}

/** One read-by row: avatar, name, admin pill. */
@Composable
private fun ThreadReceiptRow(ref: MemberRef) {
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 20.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Anonymous readers get the generic avatar, with no picture, name-based avatar or online
        // dot.
        if (ref.anonymous) AqAnonAvatar(size = 42.dp)
        else AqAvatar(ref.avatarUrl, threadCleanName(ref.name),
            seed = ref.memberId ?: ref.key.hashCode().toLong(), size = 42.dp,
            online = ref.online == true)
        Spacer(Modifier.width(12.dp))
        // If the cleaned name is empty, "Member" is shown instead.
        val display = threadCleanName(ref.name).ifEmpty { "Member" }
        Text(
            text = display,
            style = if (ref.anonymous) AqType.senderAnon else AqType.rowTitleStrong,
            color = if (ref.anonymous) Aq.textMuted else Aq.text,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // The pill and its spacer are added only for admins. Otherwise the name takes the full
        // remaining width.
        if (ref.isAdmin) {
            Spacer(Modifier.width(8.dp))
            AqTag("Admin")
        }
    }
}
