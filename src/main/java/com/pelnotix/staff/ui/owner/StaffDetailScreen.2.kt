package com.pelnotix.staff.ui.owner

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqHaptics
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqShimmerBlock
import com.pelnotix.staff.ui.theme.AqType

// Placeholder layout shown while the staff hero loads.
@Composable
private fun StaffDetailHeroSkeleton() {
    // The stacked blocks and spacers add up to 88+14+22+8+14+14+20 = 180dp of height, each
    // centered horizontally.
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        AqShimmerBlock(
            modifier = Modifier.size(88.dp),
            shape = CircleShape
        )
        Spacer(Modifier.height(14.dp))
        AqShimmerBlock(
            modifier = Modifier
                .width(180.dp)
                .height(22.dp)
        )
        Spacer(Modifier.height(8.dp))
        AqShimmerBlock(
            modifier = Modifier
                .width(140.dp)
                .height(14.dp)
        )
        Spacer(Modifier.height(14.dp))
        AqShimmerBlock(
            modifier = Modifier
                .width(200.dp)
                .height(20.dp),
            shape = AqShapes.pill
        )
    }
}

// Row of tappable action tiles with their icons and labels.
@Composable
private fun StaffDetailActionTiles(actions: List<StaffDetailAction>) {
    // Composition locals can only be read during composition, so the view is captured here for the
    // click lambda to use later.
    val view = LocalView.current
    AqCard(
        padding = 16.dp,
        spacing = 8.dp
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Each tile takes weight 1f, so N actions split the row width equally, for example
            // four tiles at a quarter each. An empty list leaves an empty row inside the card.
            actions.forEach { action ->
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clip(AqShapes.tile)
                        .clickable(
                            onClickLabel = action.label,
                            role = Role.Button,
                            onClick = remember(view, action) {
                                {
                                    // The haptic fires before the action runs, so feedback is
                                    // given even if the action leaves the screen.
                                    AqHaptics.tap(view)
                                    action.onClick()
                                }
                            }
                        )
                        .padding(vertical = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The clip sits before clickable, so the ripple stays inside the tile shape.
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .clip(CircleShape)
                            .background(Aq.accentSoft),
                        contentAlignment = Alignment.Center
                    ) {
                        // The icon is decorative, because the label already names the action
                        // through the visible text and onClickLabel.
                        Icon(
                            imageVector = action.icon,
                            contentDescription = null,
                            modifier = Modifier.size(22.dp),
                            tint = Aq.accentText
                        )
                    }
                    Spacer(Modifier.height(6.dp))
                    // A single line with an ellipsis keeps long labels from making one tile taller
                    // than the others.
                    Text(
                        text = action.label,
                        style = AqType.caption,
                        color = Aq.text,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}
