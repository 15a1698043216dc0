/*
 * Shows each value emitted to it as a short toast; values are cast to String, so other types throw
 * ClassCastException.
 */
package com.pelnotix.staff.ui.groupnew

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector

private class ToastCollector<T>(private val ctx: Context) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        Toast.makeText(ctx, value as String, Toast.LENGTH_SHORT).show()
    }
}
