/*
 * Lets a DisposableEffect return this holder, so that disposal unregisters the single
 * LifecycleEventObserver from the given Lifecycle.
 */
package com.pelnotix.staff.ui.me

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** Removes the lifecycle observer on dispose. */
class NotifHealthLifecycleDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() { lifecycle.removeObserver(observer) }
}
