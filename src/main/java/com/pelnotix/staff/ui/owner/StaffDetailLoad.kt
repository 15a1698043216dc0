/*
 * Loads a staff member's detail screen: it runs three loads in parallel, merges their results into
 * one state update, and fetches the ledger's first page only when the loaded row qualifies.
 */
package com.pelnotix.staff.ui.owner

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update

internal suspend fun StaffDetailViewModel.loadStaffDetail(id: Long) {
    coroutineScope {
        val rowsD = async { staffRowsAttempt() }
        val teamsD = async { ownerAttempt { teamsLoad() } }
        val subD = async { subscriptionSettingsAttempt() }
        val r = rowsD.await()
        val tm = teamsD.await()
        val s = subD.await()

        // One state update for the header.
        _state.update { cur ->
            val row = r.getOrNull()?.firstOrNull { it.id == id }
            // An error shows only when no row is found now and none was loaded before, so a failed
            // refresh keeps the earlier row and clears the error.
            if (row == null && cur.row == null) {
                cur.copy(
                    loading = false,
                    error = r.exceptionOrNull()?.let { ownerMessage(it, "Could not load. Check your connection.") }
                        ?: "This staff member was not found.",
                )
            } else {
                cur.copy(
                    loading = false,
                    error = null,
                    row = row ?: cur.row,
                    teams = tm.getOrNull() ?: cur.teams,
                    subEnabled = s.getOrNull()?.first?.enabled ?: cur.subEnabled,
                    subPeriodDays = s.getOrNull()?.first?.periodDays ?: cur.subPeriodDays,
                )
            }
        }
        // Ledger only for non-owner staff while the subscription is enabled.
        val cur = _state.value.row
        // This reads the state after the update so it sees the merged values. The id check skips a
        // kept row that belongs to another id.
        if (cur != null && cur.id == id && !cur.user.isOwner && _state.value.subEnabled) {
            fetchLedger(id, 1, false)
        }
    }
}
