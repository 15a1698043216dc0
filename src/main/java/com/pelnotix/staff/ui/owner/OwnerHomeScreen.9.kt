package com.pelnotix.staff.ui.owner

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.data.OwnerGroupRow
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqGroupAvatar
import com.pelnotix.staff.ui.theme.AqShapes

// Overlapping avatars of the first three groups, each shifted 18dp to the right.
@Composable
private fun OwnerGroupStack(list: List<OwnerGroupRow>) {
    val top3 = list.take(3)
    // Painted behind each avatar inside its 2dp padding, so overlapping avatars show a ring
    // between them.
    val ring = Aq.surface2
    // Width is (count - 1) * 18 + 30 dp: three avatars give 66dp, one gives 30dp, and an empty
    // list still takes 12dp.
    Box(
        modifier = Modifier
            .width(((top3.size - 1) * 18 + 30).dp)
            .height(34.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Later items draw over earlier ones, so each avatar covers the right edge of the one
        // before it.
        top3.forEachIndexed { i, gr ->
            Box(
                modifier = Modifier
                    .offset(x = (i * 18).dp)
                    .size(34.dp)
                    .clip(AqShapes.groupAvatar)
                    .background(ring)
                    .padding(2.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // 30dp plus 2dp padding on each side fills the 34dp ringed box.
                AqGroupAvatar(
                    avatarUrl = gr.group.avatarUrl,
                    name = gr.group.name,
                    size = 30.dp,
                    privacy = gr.group.privacy.preset
                )
            }
        }
    }
}
