/*
 * Wraps SlugStatusIcon for a given status as a composable lambda.
 */
package com.pelnotix.staff.ui.slug

import androidx.compose.runtime.Composable

class SlugStatusIconSlot(private val status: SlugStatus) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        SlugStatusIcon(status)
    }
}
