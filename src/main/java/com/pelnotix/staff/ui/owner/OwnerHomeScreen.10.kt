package com.pelnotix.staff.ui.owner

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqHaptics
import com.pelnotix.staff.ui.theme.AqIconTile
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqType

// Quick actions of the owner home screen: a card that lays out the actions
// in rows of four, and a tile for one action.

@Composable
private fun OwnerQuickActionsCard(actions: List<OwnerQuickAction>) {
    AqCard(padding = 16.dp, spacing = 8.dp) {
        // An empty list produces no rows, leaving an empty card.
        actions.chunked(4).forEach { rowActions ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                rowActions.forEach { action ->
                    OwnerQuickActionTile(action, Modifier.weight(1f))
                }
                // Spacers fill the empty slots of a short last row so its tiles keep the same
                // width as tiles in full rows. For example, six actions give rows of 4 and 2, and
                // the second row gets 2 spacers.
                repeat(4 - rowActions.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
private fun OwnerQuickActionTile(action: OwnerQuickAction, modifier: Modifier = Modifier) {
    // The view is read here because composition locals cannot be read inside the non-composable
    // click lambda.
    val view = LocalView.current
    Column(
        modifier
            .clip(AqShapes.tile)
            .clickable(role = Role.Button, onClickLabel = action.label) {
                // The haptic fires before the action runs, so the feedback comes even if the
                // action navigates away.
                AqHaptics.tap(view)
                action.onClick()
            }
            .padding(horizontal = 2.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        AqIconTile(action.icon, tone = action.tone, size = 48.dp)
        Spacer(Modifier.height(6.dp))
        // Two lines with an ellipsis keep long labels from stretching the tile taller than its
        // neighbours.
        Text(
            action.label,
            style = AqType.caption,
            color = Aq.text,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}
