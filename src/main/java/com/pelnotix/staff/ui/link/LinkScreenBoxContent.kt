/*
 * Draws the body of the link screen inside a Box as a vertically scrolling column. It shows
 * skeleton placeholders, an error state with retry, or the loaded content. The class keeps every
 * dependency as a constructor field and is itself a composable function of BoxScope, so an
 * instance can be passed wherever Box content is expected. Because state.value is read during
 * composition, the column recomposes whenever the LinkUiState changes. Retry and save actions go
 * back to vm.load and vm.save.
 */
package com.pelnotix.staff.ui.link

import android.content.Context
import android.view.View
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.data.User
import com.pelnotix.staff.ui.reviews.ReviewsAppear
import com.pelnotix.staff.ui.reviews.ReviewsCardSkeleton
import com.pelnotix.staff.ui.reviews.ReviewsErrorState
import com.pelnotix.staff.ui.theme.AqLargeTitleTopBar
import com.pelnotix.staff.ui.theme.AqSectionHeader
import kotlinx.coroutines.CoroutineScope

internal class LinkScreenBoxContent(
    private val onBack: (() -> Unit)?,
    private val vm: LinkViewModel,
    private val user: User?,
    private val business: String,
    private val state: State<LinkUiState>,
    private val clipboard: ClipboardManager,
    private val view: View,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val host: SnackbarHostState,
) : @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(boxScope: BoxScope) {
        val onBack = onBack
        val vm = vm
        val user = user
        val business = business
        val state = state
        val clipboard = clipboard
        val view = view
        val scope = scope
        val ctx = ctx
        val host = host
    // The scroll position is remembered across recompositions, so it is kept when loading, saving
    // or online flags change.
    val scroll = rememberScrollState()

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(scroll)
            .padding(bottom = 40.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The large title bar is only shown when there is no back navigation.
        if (onBack == null) {
            AqLargeTitleTopBar(title = "My link", subtitle = "Share it and customers chat with you", showDivider = false)
        }

        val data = state.value.data
        when {
            // Placeholders appear only while loading with no data yet; if data is already present,
            // a later load keeps showing the loaded content instead of falling back to skeletons.
            state.value.loading && data == null -> {
                ReviewsCardSkeleton(height = 190.dp)
                ReviewsCardSkeleton(0)
                ReviewsCardSkeleton(height = 220.dp)
            }
            // Reached when loading is false and data is still null; a null error falls back to the
            // generic connection message.
            data == null -> ReviewsErrorState(
                title = "Could not load your link",
                message = state.value.error ?: "Check your connection and try again.",
                onRetry = remember(vm) { { vm.load() } },
            )
            else -> {
                ReviewsAppear(0) {
                    LinkHeroSection(
                        data = data,
                        user = user,
                        clipboard = clipboard,
                        view = view,
                        scope = scope,
                        ctx = ctx,
                        business = business,
                        state = state,
                        host = host,
                    )
                }
                ReviewsAppear(1) { AvailabilityCard(state = state, vm = vm) }

                AqSectionHeader(title = "Messages customers see")
                // Missing user values fall back to an empty name, a null avatar and id 0L. The
                // saving flag comes from the current state.
                LinkForm(
                    data,
                    state.value.saving,
                    user?.name.orEmpty(),
                    business,
                    user?.avatarUrl,
                    user?.id ?: 0L,
                    remember(vm) { { enabled, welcome, starters, away -> vm.save(enabled, welcome, starters, away) } },
                )
            }
        }
    }
    }
}
