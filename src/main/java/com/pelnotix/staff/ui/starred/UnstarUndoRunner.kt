package com.pelnotix.staff.ui.starred

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import com.pelnotix.staff.data.StarItem

/**
 * Runs the "Removed from starred" snackbar. [SnackbarResult.ActionPerformed] means
 * the user tapped Undo, so we restore the star at its original position.
 */
internal class UnstarUndoRunner(
    private val snackbar: SnackbarHostState,
    private val vm: StarredViewModel,
    private val item: StarItem,
    private val index: Int,
) {
    /**
     * Suspends until the snackbar ends, so cancelling the calling coroutine also drops the undo.
     */
    suspend fun run() {
        val result =
            snackbar.showSnackbar(
                message = "Removed from starred",
                actionLabel = "Undo",
                duration = SnackbarDuration.Short,
            )
        // Only an Undo tap restores the star. A timeout or dismissal leaves the item removed.
        if (result == SnackbarResult.ActionPerformed) vm.restar(item, index)
    }
}
