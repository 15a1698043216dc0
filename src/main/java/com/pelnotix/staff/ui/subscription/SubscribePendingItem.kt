/*
 * Shows the pending-request card, bound to the pending reference and the state's cancelling flag.
 */
package com.pelnotix.staff.ui.subscription

import androidx.compose.runtime.Composable
import com.pelnotix.staff.data.SubscriptionPendingRef

@Composable
internal fun SubscribePendingItem(
    pending: SubscriptionPendingRef,
    st: androidx.compose.runtime.State<SubscribeState>,
    confirmCancel: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Tapping cancel does not cancel here; it only sets confirmCancel to true for the caller to
    // act on.
    SubscribePendingCard(
        createdAt = pending.createdAt,
        note = pending.note,
        cancelling = st.value.cancelling,
        onCancel = { confirmCancel.value = true },
    )
}
