package com.pelnotix.staff.ui.owner

import androidx.compose.runtime.State
import com.pelnotix.staff.data.AccountInfo
import com.pelnotix.staff.data.User

// Readers for the state values collected by the owner home screen.
private fun ownerHomeStateOf(state: State<OwnerHomeState>) = state.value

/**
 * Null passes through unchanged; callers must handle a missing user.
 */
private fun userOf(state: State<User?>) = state.value

private fun accountInfoOf(state: State<AccountInfo?>) = state.value
