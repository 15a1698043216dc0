/*
 * Renders the audience picker for composing a broadcast. It shows one selectable row per audience
 * option and, for the label and team audiences, a second picker below it. That second picker shows
 * a loading skeleton, an empty notice, or a horizontally scrolling chip row. A note banner ends
 * the content. Every selection is read from the view model and each tap is sent back to it.
 */
package com.pelnotix.staff.ui.broadcast

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.common.hexColor
import com.pelnotix.staff.ui.reviews.ReviewsLabelChip
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqHaptics
import com.pelnotix.staff.ui.theme.AqNotice
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqType

/**
 * Extends ColumnScope so its rows and pickers stack directly inside the caller's Column; the view
 * is passed only so taps can trigger haptics.
 */
@Composable
internal fun ColumnScope.BroadcastAudienceContent(
    options: ArrayList<BroadcastAudienceOption>,
    vm: BroadcastComposeViewModel,
    view: View,
    audienceNote: String
) {
    // Rows appear in list order. A row is highlighted when its key equals vm.audience, so only one
    // row is highlighted if the keys are unique.
    options.forEach { option ->
        BroadcastAudienceRow(
            option.label, option.hint, option.icon, vm.audience == option.key
        ) {
            // Haptic feedback fires before the selection is handed to the view model.
            AqHaptics.tap(view)
            vm.selectAudience(option.key)
        }
    }
    // The label picker appears only for the exact key "group". Loading is checked first, so an
    // empty list shows the skeleton rather than the notice while loading.
    if (vm.audience == "group") {
        Spacer(Modifier.height(6.dp))
        when {
            vm.audienceLoading -> BroadcastChipsSkeleton()
            vm.groups.isEmpty() -> Box(
                Modifier.padding(horizontal = 8.dp),
                contentAlignment = Alignment.TopStart
            ) {
                AqNotice("You have no labels yet. Make one in Me, Labels, then come back.")
            }
            else -> Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A chip counts as selected only when vm.groupId is non-null and equal to the
                // group's id. The null check stops a null groupId from matching a group whose id
                // is also null.
                vm.groups.forEach { group ->
                    ReviewsLabelChip(
                        group.name, hexColor(group.color),
                        selected = vm.groupId != null && vm.groupId == group.id,
                        count = group.customersCount
                    ) { vm.selectGroup(group.id) }
                }
            }
        }
    }
    // Both team audiences share this one team picker, and it uses the same audienceLoading flag as
    // the label picker.
    if (vm.audience == "team_customers" || vm.audience == "team_staff") {
        Spacer(Modifier.height(6.dp))
        when {
            vm.audienceLoading -> BroadcastChipsSkeleton()
            vm.teams.isEmpty() -> Box(
                Modifier.padding(horizontal = 8.dp),
                contentAlignment = Alignment.TopStart
            ) {
                AqNotice("There are no teams yet. Make one in Me, Teams, then come back.")
            }
            else -> Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Team chips pass no count, unlike label chips, which show customersCount.
                vm.teams.forEach { team ->
                    ReviewsLabelChip(
                        team.name, hexColor(team.color),
                        selected = vm.teamId != null && vm.teamId == team.id
                    ) { vm.selectTeam(team.id) }
                }
            }
        }
    }
    // The note banner shows for every audience, and its text comes from the caller.
    Spacer(Modifier.height(8.dp))
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp)
            .clip(AqShapes.field)
            .background(Aq.accentSofter)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The null content description marks the icon as decorative for accessibility services.
        Icon(
            AqIcons3.users,
            null,
            Modifier.size(18.dp),
            tint = Aq.accentText
        )
        Spacer(Modifier.width(10.dp))
        Text(
            audienceNote,
            color = Aq.text, style = AqType.calloutStrong
        )
    }
}
