package com.pelnotix.staff.ui.owner

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelnotix.staff.data.TopStaff
import com.pelnotix.staff.ui.common.NameWithBadge
import com.pelnotix.staff.ui.common.RatingLine
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqAvatar
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqType

// The row that presents one top staff member, with a rank badge, avatar, name, rating and open chat count.
@Composable
private fun OwnerTopStaffRow(rank: Int, staff: TopStaff, onClick: () -> Unit) {
    val isOne = rank == 1
    // Clip comes before clickable so the touch ripple stays inside the tile shape. Padding comes
    // after it, so the padded area also responds to taps.
    Row(modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp).clip(AqShapes.tile)
        .clickable(role = Role.Button, onClickLabel = staff.name, onClick = onClick)
        .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // Clipping to a circle before the background makes the 26 dp badge fill round.
        Box(modifier = Modifier.size(26.dp).clip(CircleShape)
            .then(if (isOne) Modifier.background(Aq.bubbleOwnBrush) else Modifier.background(Aq.surfaceSunken))
            .then(if (!isOne && Aq.isDark) Modifier.border(1.dp, Aq.border, CircleShape) else Modifier),
            contentAlignment = Alignment.Center) {
            Text("$rank", style = AqType.badgeSmall, color = if (isOne) Aq.onBubbleOwn else Aq.muted)
        }
        Spacer(Modifier.width(12.dp))
        AqAvatar(url = staff.avatarUrl, fallbackName = staff.name, seed = staff.id, size = 42.dp)
        Spacer(Modifier.width(12.dp))
        // The weight gives this column all the width left over, so the count at the end keeps its
        // natural size.
        Column(Modifier.weight(1f)) {
            NameWithBadge(name = staff.name, verified = staff.verified, fontSize = 15.5.sp,
                fontWeight = FontWeight.SemiBold, badgeSize = 15.dp)
            RatingLine(ratingAvg = staff.ratingAvg, ratingCount = staff.ratingCount)
        }
        Spacer(Modifier.width(8.dp))
        Text(if (staff.openChats == 1) "1 open" else "${staff.openChats} open", style = AqType.caption, color = Aq.muted)
    }
}
