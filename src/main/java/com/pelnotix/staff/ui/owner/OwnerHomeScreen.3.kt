package com.pelnotix.staff.ui.owner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.data.OwnerStats
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqAvatar
import com.pelnotix.staff.ui.theme.AqHeroCard
import com.pelnotix.staff.ui.theme.AqStatTile
import com.pelnotix.staff.ui.theme.AqType

// Hero card that greets the owner and shows the day's chat and staff figures.

@Composable
private fun OwnerOverviewHero(
    business: String,
    greeting: String,
    subtitle: String,
    avatarUrl: String,
    avatarName: String,
    avatarSeed: Long,
    stats: OwnerStats?,
    onOpenStaff: () -> Unit,
    privateChats: Boolean = false
) {
    AqHeroCard(ownerEnter(Modifier.padding(horizontal = 16.dp), 0), true) {
        Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                if (business.isNotBlank()) {
                    Text(
                        business,
                        style = AqType.overline,
                        color = Aq.onHeroMuted,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(Modifier.height(4.dp))
                }
                Text(greeting, style = AqType.greeting, color = Aq.onHero, maxLines = 2, overflow = TextOverflow.Ellipsis)
                if (privateChats) {
                    Spacer(Modifier.height(6.dp))
                    ChatPrivateChip(onHero = true)
                }
                if (subtitle.isNotBlank()) {
                    Spacer(Modifier.height(2.dp))
                    Text(subtitle, style = AqType.callout, color = Aq.onHeroMuted, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
            Spacer(Modifier.width(12.dp))
            AqAvatar(url = avatarUrl, name = avatarName, seed = avatarSeed, size = 44.dp, onHero = true, modifier = Modifier.padding(4.dp))
        }
        Spacer(Modifier.height(16.dp))
        val openChats = stats?.openChats?.toString() ?: "\u2013"
        val unread = stats?.unread ?: 0
        val waitingCount = stats?.attention?.size ?: 0
        // Shows an en dash until stats arrive, and caps the count at "5+" so the tile text stays
        // short. For example, 7 chats in the attention list show as "5+".
        val waiting = if (stats == null) "\u2013" else if (waitingCount >= 5) "5+" else waitingCount.toString()
        val chats7d = stats?.week ?: emptyList()
        // An empty or missing week leaves today as an en dash.
        val chatsToday = chats7d.lastOrNull()?.count
        // Takes the second-to-last entry as yesterday, so the week list must end with today. With
        // fewer than two entries there is no delta.
        val chatsYesterday = if (chats7d.size >= 2) chats7d[chats7d.size - 2].count else null
        // An empty week sums to 0, but that total is only shown once stats are loaded.
        val chatsWeek = chats7d.sumOf { it.count }
        val today = if (chatsToday == null) "\u2013" else chatsToday.toString()
        // Change of today's new chats against yesterday, in whole percent.
        val delta = if (chatsToday != null && chatsYesterday != null && chatsYesterday > 0) {
            // Integer division truncates toward zero, so today 5 against yesterday 3 gives 200 / 3
            // = 66, and 3 against 4 gives -25, which shows as "↓ 25%". Any change under 1% becomes
            // 0 and shows no subtitle. The check that yesterday is above 0 prevents division by
            // zero.
            val pct = ((chatsToday - chatsYesterday) * 100) / chatsYesterday
            if (pct > 0) "\u2191 $pct%" to true else if (pct < 0) "\u2193 ${-pct}%" to false else null
        } else null
        val online = stats?.staffOnline?.toString() ?: "\u2013"
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            AqStatTile("Open chats", openChats, subtitle = if (unread > 0) "$unread unread" else null, subtitleOk = null, modifier = ownerEnter(Modifier.weight(1f), 1))
            // Chats needing attention, capped at "5+".
            AqStatTile("Waiting over 10 min", waiting, subtitle = if (stats == null) null else if (waitingCount > 0) "needs reply" else "all answered", subtitleOk = waitingCount == 0, modifier = ownerEnter(Modifier.weight(1f), 2))
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            AqStatTile(
                "New chats today", today,
                subtitle = delta?.first, subtitleOk = delta?.second ?: true,
                detail = if (stats == null) null else "$chatsWeek this week",
                modifier = ownerEnter(Modifier.weight(1f), 3)
            )
            AqStatTile(
                "Staff online", online,
                detail = if (stats == null) null else "of ${stats.staffTotal} staff",
                onClick = onOpenStaff, modifier = ownerEnter(Modifier.weight(1f), 4)
            )
        }
    }
}
