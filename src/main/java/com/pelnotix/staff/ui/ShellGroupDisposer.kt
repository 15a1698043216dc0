package com.pelnotix.staff.ui

import androidx.compose.runtime.DisposableEffectResult
import com.pelnotix.staff.App

// On dispose, clears the app's open group if it still points at this group.
private class ShellGroupDisposer(
    private val groupId: Long,
    private val app: App,
) : DisposableEffectResult {
    override fun dispose() {
        // Clearing only on a match keeps the id of a group opened later.
        if (groupId > 0L && app.openGroupId == groupId) app.openGroupId = 0
    }
}
