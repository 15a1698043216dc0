package com.pelnotix.staff.ui.owner

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.data.SubscriptionCounts
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqIconTile
import com.pelnotix.staff.ui.theme.AqUnreadBadge
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.theme.Aq

/**
 * Requests card: one tappable summary of join and payment requests, with the pending total
 * as a badge. When subscriptions are enabled and counts are known, the active, grace and
 * expired subscription counts follow below.
 */
@Composable
private fun OwnerRequestsCard(
    joinCount: Int,
    subCount: Int,
    subEnabled: Boolean,
    counts: SubscriptionCounts?,
    onOpenRequests: (section: String) -> Unit,
    onOpenSubscription: () -> Unit,
) {
    // Drives the icon tone, summary colour and badge together; 2 joins and 3 payments give 5.
    val total = joinCount + subCount
    AqCard(
        Modifier.ownerEnter(5),
        radius = 16.dp,
        padding = 0.dp,
    ) {
        // Combined header: single tappable area. Opens the subscription section when only
        // payments are waiting, otherwise the join section.
        androidx.compose.foundation.layout.Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 68.dp)
                .clickable(
                    onClickLabel = "Open requests",
                    role = Role.Button,
                    onClick = {
                        onOpenRequests(if (joinCount == 0 && subCount > 0) "subscription" else "join")
                    },
                )
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AqIconTile(
                icon = AqIcons3.inbox,
                tone = if (total > 0) AqTone.Accent else AqTone.Neutral,
                size = 44.dp,
            )
            Spacer(Modifier.width(12.dp))
            // Weight takes the leftover width, so the badge and chevron stay at the end and a long
            // summary is cut with an ellipsis.
            Column(Modifier.weight(1f)) {
                Text(
                    "Requests",
                    style = AqType.headline,
                    color = Aq.text,
                )
                // One-line combined summary: "N people want to join · N payments" or "Nothing waiting for you".
                val parts = buildList {
                    if (joinCount > 0) add(if (joinCount == 1) "1 person wants to join" else "$joinCount people want to join")
                    if (subCount > 0) add(if (subCount == 1) "1 payment" else "$subCount payments")
                }
                // Both counts at zero or below leave parts empty, so the placeholder shows; 2
                // joins and 3 payments give "2 people want to join · 3 payments".
                val combinedSummary = if (parts.isEmpty()) "Nothing waiting for you" else parts.joinToString(" · ")
                Text(
                    combinedSummary,
                    style = AqType.rowSubtitle,
                    color = if (total > 0) Aq.accentText else Aq.muted,
                    maxLines = 1,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                )
            }
            // The badge and its spacer are skipped together at zero, so no stray gap sits before
            // the chevron.
            if (total > 0) {
                Spacer(Modifier.width(8.dp))
                AqUnreadBadge(count = total)
            }
            Spacer(Modifier.width(6.dp))
            // Decorative; the row's click label already describes the action.
            Icon(
                AqIcons3.chevron,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Aq.textMuted,
            )
        }
        // Subscription counts inline when the feature is enabled.
        if (subEnabled && counts != null) {
            // The divider exists only with the stats row, so the card never ends on a bare line.
            OwnerDivider(padding = 16.dp)
            androidx.compose.foundation.layout.Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Equal weights split the row into thirds, and every stat opens the same
                // subscription screen.
                OwnerMiniStat("Active", counts.active.toString(), Modifier.weight(1f), tone = Aq.successText, onClick = onOpenSubscription)
                OwnerStatDivider()
                OwnerMiniStat("Grace", counts.grace.toString(), Modifier.weight(1f), tone = Aq.warningText, onClick = onOpenSubscription)
                OwnerStatDivider()
                // Expired turns to the danger colour only when above zero, so an empty count looks
                // neutral.
                OwnerMiniStat("Expired", counts.expired.toString(), Modifier.weight(1f), tone = if (counts.expired > 0) Aq.dangerText else Aq.text, onClick = onOpenSubscription)
            }
            Spacer(Modifier.height(4.dp))
        }
    }
}
