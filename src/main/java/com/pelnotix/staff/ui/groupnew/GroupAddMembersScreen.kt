/*
 * Shows a screen for adding members to an existing group by pairing a view model that loads the
 * group and performs the add with a participant picker view model. The group view model publishes
 * which participants to exclude and how much room is left. Once the exclusions are known, both
 * values configure the picker. When Add is tapped, the picker's selection goes back to the group
 * view model, and a true done flag navigates back. A load failure replaces the picker with a retry
 * screen.
 */
package com.pelnotix.staff.ui.groupnew

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqEmptyState
import com.pelnotix.staff.ui.theme.AqIllustration
import com.pelnotix.staff.ui.theme.AqNotice
import com.pelnotix.staff.ui.theme.AqPrimaryButton
import com.pelnotix.staff.ui.theme.AqTopBar

@Composable
fun GroupAddMembersScreen(groupId: Long, onBack: () -> Unit) {
    val context = LocalContext.current
    val vm: GroupAddMembersViewModel = viewModel()
    val picker: ParticipantPickerViewModel = viewModel()
    val state by vm.state.collectAsStateWithLifecycle()
    val pickerState by picker.state.collectAsStateWithLifecycle()
    val excluded by vm.excluded.collectAsStateWithLifecycle()

    // Keyed on groupId, so loading runs again only when a different group is shown.
    LaunchedEffect(groupId) { vm.start(groupId) }
    // excluded stays null until loading finishes, so the picker is configured only after that. It
    // is configured again whenever the exclusions or roomLeft change.
    LaunchedEffect(excluded, state.roomLeft) { excluded?.let { picker.configure(it, state.roomLeft) } }
    // Keyed on Unit, so a single collector runs while the screen is composed and is cancelled when
    // it leaves.
    LaunchedEffect(Unit) { picker.toasts.collect { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() } }
    // Reacts only to changes in done and leaves the screen once it becomes true.
    LaunchedEffect(state.done) { if (state.done) onBack() }

    val selected = pickerState.selected.size

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Aq.sand),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The order of checks sets priority: loading wins, then a full group. For example,
        // roomLeft 5 with 2 selected reads "2 of 5 selected".
        val subtitle = when {
            state.loading -> "Checking who is already in the group…"
            state.roomLeft <= 0 -> "This group is full"
            selected == 0 -> "Room for ${state.roomLeft} more"
            else -> "$selected of ${state.roomLeft} selected"
        }
        // The Add button stays disabled while loading or after a load error, so vm.add is never
        // reached before the exclusions are known.
        AqTopBar(
            title = "Add members",
            onBack = onBack,
            subtitle = subtitle,
            actions = {
                AqPrimaryButton(
                    "Add",
                    onClick = { vm.add(pickerState.selected) },
                    enabled = selected > 0 && !state.loading && state.loadError == null,
                    loading = state.adding,
                    compact = true
                )
                Spacer(Modifier.width(10.dp))
            }
        )

        // The fixed 2dp height keeps the content below from shifting when the progress bar appears
        // or disappears.
        Box(
            Modifier
                .fillMaxWidth()
                .height(2.dp),
            contentAlignment = Alignment.TopStart
        ) {
            if (state.loading) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = Aq.accent,
                    trackColor = Aq.accentSoft
                )
            }
        }

        state.loadError?.let {
            AqEmptyState(
                AqIllustration.Offline,
                "Could not open the group",
                it,
                Modifier.padding(top = 48.dp),
                actionLabel = "Try again",
                onAction = vm::retry,
                true
            )
            // Returning from the Column lambda skips the notice and the picker while the group
            // failed to load.
            return@Column
        }

        // state.error is shown as a notice above the picker, which stays usable, unlike loadError.
        state.error?.let { AqNotice(it, Modifier.padding(horizontal = 16.dp, vertical = 6.dp), true) }

        // weight(1f) lets the picker take all the height left below the bar and the notice.
        ParticipantPicker(
            state = pickerState,
            onQuery = picker::setQuery,
            onTab = picker::setTab,
            onToggle = picker::toggle,
            onRemove = picker::remove,
            onLoadMore = picker::loadMoreCustomers,
            onRetry = picker::retry,
            modifier = Modifier
                .weight(1f)
                .padding(top = 4.dp)
                .navigationBarsPadding()
        )
    }
}
