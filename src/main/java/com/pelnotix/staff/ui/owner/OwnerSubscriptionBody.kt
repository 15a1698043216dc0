/*
 * Renders the owner's subscription settings as one scrolling column and picks one of three layouts
 * from the constructor values and the observed state. When both saved settings and a draft are
 * present, it stacks the hero, the plan-requests shortcut, the plan switch, pricing, payment
 * instructions, grace fields and a static feature card; the staff list is added only when the
 * saved settings are enabled. Otherwise it shows either an error with a retry or loading
 * skeletons. User actions are passed to the view model, and state.value is read during
 * composition, so changes to that state recompose this content.
 */
package com.pelnotix.staff.ui.owner

import android.view.View
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.data.StaffRow
import com.pelnotix.staff.data.SubscriptionSettings
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqHaptics
import com.pelnotix.staff.ui.theme.AqSectionHeader

/**
 * Scrollable subscription body shown inside the pull-to-refresh box.
 */
internal class OwnerSubscriptionBody(
    private val settings: SubscriptionSettings?,
    private val draft: OwnerSubscriptionDraft?,
    private val model: OwnerSubscriptionViewModel,
    private val view: View,
    private val state: State<OwnerSubscriptionState>,
    private val onOpenRequests: () -> Unit,
    private val pending: Int,
) {
    /**
     * As a BoxScope extension it can only be called inside a Box content lambda, such as the
     * pull-to-refresh box; nothing in the body uses the receiver.
     */
    @Composable
    fun BoxScope.Content() {
        // verticalScroll comes before padding, so the 6dp top and 28dp bottom padding sit inside
        // the scrolled content and move with the cards.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(top = 6.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Both values must be non-null: if only one of them is present, the error or skeleton
            // branch runs instead.
            if (settings != null && draft != null) {
                // Hero
                OwnerSubHero(
                    saved = settings, counts = state.value.counts,
                    Modifier.ownerEnter(0),
                )

                // Pending plan requests shortcut
                AqCard(
                    Modifier.ownerEnter(1), verticalPadding = 16.dp,
                ) { with(PaymentRequestsRow(onOpenRequests, pending)) { Content() } }

                // Plan
                AqCard(
                    Modifier.ownerEnter(2), verticalPadding = 16.dp,
                ) { with(SubscriptionSwitchRow(draft, view, model, state)) { Content() } }

                // Price
                AqSectionHeader("Price")
                AqCard(verticalPadding = 16.dp) { with(SubscriptionPricingFields(draft, model, state)) { Content() } }
                // How staff pay
                AqSectionHeader("How staff pay")
                AqCard(verticalPadding = 16.dp) { with(PaymentInstructionsField(draft, model, state)) { Content() } }
                // Grace & reminders
                AqSectionHeader("Grace and reminders")
                AqCard(verticalPadding = 16.dp) { OwnerSubscriptionGraceFields(draft, model, state) }
                // Static info card
                AqCard(verticalPadding = 16.dp) { OwnerSubscriptionFeatureCard() }

                // Staff list, only when subscriptions are enabled
                if (settings.enabled) {
                    AqSectionHeader("Staff")
                    val sl = state.value.staffLoading
                    val se = state.value.staffError
                    val st = state.value.staff
                    // Keyed on view and model, so the same lambda is kept across recompositions
                    // and is rebuilt only when either one changes; each tap plays haptic feedback
                    // before the row is opened.
                    val so: (StaffRow) -> Unit = remember(view, model) {
                        { row -> AqHaptics.tap(view); model.openStaff(row) }
                    }
                    // The staff card's retry calls refresh, while the full-screen retry below
                    // calls load.
                    val re: () -> Unit = remember(model) { { model.refresh() } }
                    OwnerSubStaffCard(sl, se, st, so, re)
                }
            } else {
                val e = state.value.error
                // An error is shown only after loading has finished. For example, with error
                // "timeout" and loading true, the skeletons are still shown.
                if (e != null && !state.value.loading) {
                    val onRetry = remember(model) { { model.load() } }
                    OwnerErrorState(
                        title = "Could not load the subscription",
                        message = e,
                        onRetry = onRetry,
                        modifier = Modifier.padding(top = 32.dp),
                    )
                } else {
                    // Loading skeleton
                    OwnerCardSkeleton(height = 196.dp, hero = true)
                    OwnerCardSkeleton(height = 64.dp)
                    OwnerCardSkeleton(height = 260.dp)
                }
            }
        }
    }
}
