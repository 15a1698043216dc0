/*
 * Binds the subscription request form to the view model: each field reads the current
 * SubscribeState, and each user event goes back to the view model.
 */
package com.pelnotix.staff.ui.subscription

import androidx.compose.runtime.Composable
import com.pelnotix.staff.data.SubscriptionInfo
import com.pelnotix.staff.ui.theme.AqHaptics

@Composable
internal fun SubscribeFormItem(
    sub: SubscriptionInfo,
    vm: SubscribeViewModel,
    pickProof: () -> Unit,
    view: android.view.View,
    st: androidx.compose.runtime.State<SubscribeState>,
) {
    // Submitting plays a confirm haptic on the given view before it calls send.
    SubscribeRequestForm(
        info = sub,
        note = st.value.note,
        noteError = st.value.noteError,
        formError = st.value.formError,
        proofPath = st.value.proofPath,
        proofPending = st.value.proofPreparing,
        submitting = st.value.sending,
        onNote = vm::onNoteChange,
        onPick = pickProof,
        onRemoveProof = vm::removeProof,
        onSubmit = {
            AqHaptics.confirm(view)
            vm.send()
        },
    )
}
