/*
 * Shows the teams screen as one lazy column whose content depends on the current TeamsState. The
 * loading flag is checked first, then an empty team list, so an error appears only when there are
 * no teams to show. The retry button calls vm.refresh(), the empty-state button calls openCreate,
 * and tapping a card passes that team's id to onOpenTeam.
 */
package com.pelnotix.staff.ui.owner

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.ui.theme.AqEmptyState
import com.pelnotix.staff.ui.theme.AqIllustration

// Content of the pull-to-refresh box: skeleton while loading, error or empty state, or the team list.
@Composable
internal fun BoxScope.TeamsPullToRefreshContent(
    state: State<TeamsState>,
    vm: TeamsViewModel,
    openCreate: () -> Unit,
    onOpenTeam: (Long) -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(top = 6.dp, bottom = 104.dp),
    ) {
        // Loading is checked first, so during a load the skeleton replaces any old teams or stale
        // error.
        if (state.value.loading) {
            item(key = "skeleton") {
                TeamsLoadingSkeleton()
            }
        } else if (state.value.teams.isEmpty()) {
            item(key = "empty") {
                val error = state.value.error
                // The error is shown only when the list is empty; if teams are already loaded, a
                // non-null error is not displayed here.
                if (error != null) {
                    // fillParentMaxHeight(0.85f) makes this item 85% of the LazyColumn's viewport
                    // height instead of wrapping its content.
                    OwnerErrorState(
                        "Could not load the teams",
                        error,
                        { vm.refresh() },
                        Modifier.fillParentMaxHeight(0.85f),
                    )
                } else {
                    AqEmptyState(
                        AqIllustration.EmptyGroups,
                        "No teams yet",
                        "Group your staff into teams, for example Sales or Support, to see their numbers and broadcast to a team.",
                        Modifier.fillParentMaxHeight(0.85f),
                        "Create a team",
                        openCreate,
                    )
                }
            }
        } else {
            // Keying by team id lets animateItem track cards across updates, so ids must be unique
            // within the list.
            items(state.value.teams, key = { it.id }) { team ->
                TeamListCard(team, { onOpenTeam(team.id) }, Modifier.animateItem())
            }
        }
    }
}

/** Three placeholder team cards while the first load runs. */
@Composable
internal fun TeamsLoadingSkeleton() {
    Column { repeat(3) { OwnerCardSkeleton(132.dp) } }
}
