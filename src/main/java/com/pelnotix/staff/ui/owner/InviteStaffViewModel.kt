/*
 * Loads the owner's staff list into a StateFlow once on creation and again on each load call,
 * keeping the last good list if a fetch fails.
 */
package com.pelnotix.staff.ui.owner

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.ownerStaff
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class InviteStaffViewModel(application: Application) : AndroidViewModel(application) {

    private val app: App = getApplication()

    private val _state = MutableStateFlow(InviteStaffState())
    val state: StateFlow<InviteStaffState> = _state

    init {
        load()
    }

    fun load() {
        // The loading flag is set only while no rows are held yet, so a reload over an existing
        // list keeps it on screen; any old error is cleared first.
        _state.update { it.copy(loading = it.staff.isEmpty(), error = null) }
        viewModelScope.launch {
            val res = ownerAttempt { app.api.ownerStaff() }
            val err = res.exceptionOrNull()
            // A failure keeps the previous rows, and an error message is set only when there are
            // no rows to show.
            _state.update { cur ->
                cur.copy(
                    loading = false,
                    staff = res.getOrNull() ?: cur.staff,
                    error = if (err != null && cur.staff.isEmpty())
                        ownerMessage(err, "Could not load the staff list. Check your connection.")
                    else null,
                )
            }
        }
    }
}
