package com.pelnotix.staff.ui.gate

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.ApiException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

/**
 * Check-status logic for the "pending approval" screen.
 */
class GateApprovalViewModel(application: Application) : AndroidViewModel(application) {
    private val app = getApplication<App>()

    var checking by mutableStateOf(false)
        private set

    /** 0 until the first check completes. */
    var lastCheckedAt by mutableLongStateOf(0L)
        private set

    /** One-shot toasts (still-waiting / couldn't-check / no-connection). */
    private val _toasts = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val toasts: SharedFlow<String> = _toasts

    /**
     * Re-runs `/me` and calls [onApproved] as soon as the account no longer reports
     * "needs approval". Toasts are only emitted for a manual check; failures of a
     * non-manual check stay quiet.
     */
    fun check(manual: Boolean, onApproved: () -> Unit) {
        // Skips overlapping calls while a check is running. The flag is cleared only in finally.
        if (checking) return
        checking = true
        viewModelScope.launch {
            try {
                val me = app.api.me()
                // Set only after /me succeeds, so a failed check leaves the previous time in
                // place.
                lastCheckedAt = System.currentTimeMillis()
                // A missing account, or a missing needsApproval value, counts as still waiting.
                if (me.account?.needsApproval == false) {
                    onApproved()
                } else if (manual) {
                    // tryEmit does not suspend. With four buffered slots, it returns false and
                    // drops the toast when the buffer is full.
                    _toasts.tryEmit("Still waiting. You will get a notification when you are approved.")
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation ends the coroutine. Otherwise the generic Exception
                // branch would swallow it.
                throw e
            } catch (e: ApiException) {
                if (manual) _toasts.tryEmit(
                    if (e.status == 0) "No connection. Check your internet and try again."
                    else "Could not check right now. Try again in a moment."
                )
            } catch (e: Exception) {
                if (manual) _toasts.tryEmit("Could not check right now. Try again in a moment.")
            } finally {
                checking = false
            }
        }
    }
}
