package com.pelnotix.staff.ui.owner

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult
import com.pelnotix.staff.ui.security.SecurityState

/**
 * Resets [vm] when the screen leaves composition, unless the owning Activity
 * is only going through a configuration change; if no Activity can be
 * resolved from [ctx], the reset always happens.
 */
class ResetOnDispose(
    private val ctx: Context,
    private val vm: StaffCreateViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        val act = SecurityState.findActivity(ctx)
        // A null activity fails the `!= true` check, so reset still runs; it is skipped only while
        // the Activity is changing configuration.
        if (act?.isChangingConfigurations != true) vm.reset()
    }
}
