/*
 * Wraps AqUnreadBadge as a composable with no arguments, showing a count fixed when the badge is
 * built.
 */
package com.pelnotix.staff.ui.groupchat

import androidx.compose.runtime.Composable

import com.pelnotix.staff.ui.theme.AqUnreadBadge

internal class GroupInfoRequestsBadge(
    private val count: Int,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        AqUnreadBadge(count)
    }
}
