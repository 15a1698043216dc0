package com.pelnotix.staff.ui.owner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.data.StaffRow
import com.pelnotix.staff.data.StaffSubscriptionState
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqGhostButton
import com.pelnotix.staff.ui.theme.AqIconTile
import com.pelnotix.staff.ui.theme.AqNotice
import com.pelnotix.staff.ui.theme.AqPrimaryButton
import com.pelnotix.staff.ui.theme.AqSecondaryButton
import com.pelnotix.staff.ui.theme.AqShimmerBlock
import com.pelnotix.staff.ui.theme.AqType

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
    // The state's own subscription takes precedence, and the row's copy is used only while it is
    // null. If both are null, s is null and status reads "none".
    val s: StaffSubscriptionState? = st.subState ?: row.subscription
    val status = s?.status ?: "none"
    AqCard(padding = 16.dp) {
        Row(verticalAlignment = Alignment.Top) {
            AqIconTile(
                icon = AqIcons3.calendar,
                tint = ownerV3SubTone(status),
                size = 40.dp,
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                val line = ownerV3SubLine(s)
                // The tag and its spacing render only when ownerV3SubLine returns a line.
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
        // The notice depends only on a pending request id, whatever the status.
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
            // Paid and free are shown for every status. Like End, they are disabled while subBusy
            // is set, so only one subscription action runs at a time.
            AqPrimaryButton(
                label = "Mark as paid",
                onClick = onPaid,
                enabled = !st.subBusy,
                fullWidth = true,
                leadingIcon = AqIcons3.checkCircle,
                modifier = Modifier.weight(1f),
            )
            AqSecondaryButton(
                label = "Give free days",
                onClick = onFree,
                enabled = !st.subBusy,
                fullWidth = true,
                leadingIcon = AqIcons3.sparkle,
                modifier = Modifier.weight(1f),
            )
        }
        // End is offered only for "active" or "grace". Any other status, including the "none"
        // fallback, hides it.
        if (status == "active" || status == "grace") {
            Spacer(Modifier.height(4.dp))
            AqGhostButton(
                label = "End subscription",
                onClick = onEnd,
                enabled = !st.subBusy,
                tint = Aq.dangerText,
                leadingIcon = AqIcons3.minusCircle,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        Spacer(Modifier.height(10.dp))
        OwnerDivider()
        Spacer(Modifier.height(10.dp))
        Text("History", style = AqType.sectionHeader, color = Aq.textMuted)
        when {
            // Skeletons appear only while the first page loads. Once entries exist, a reload keeps
            // showing them instead of falling back to shimmer.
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
                // Dividers go between entries only, never above the first.
                st.ledger.forEachIndexed { index, entry ->
                    if (index > 0) {
                        OwnerDivider(startIndent = 48.dp)
                    }
                    OwnerLedgerRow(entry, onProof = onProof)
                }
                // Paging is offered only while ledgerHasMore is set. Its loading state comes from
                // ledgerMoreLoading, not ledgerLoading.
                if (st.ledgerHasMore) {
                    OwnerShowMore(loading = st.ledgerMoreLoading, onClick = onMore)
                }
            }
        }
    }
}
