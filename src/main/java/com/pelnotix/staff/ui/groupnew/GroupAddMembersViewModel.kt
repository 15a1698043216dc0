/*
 * Loads the members of one group to find which people are already in it and how many more fit
 * under the member cap, then sends newly chosen people to the server. The caller calls start with
 * a group id, and add does nothing until that has happened. retry reruns the load for the same id.
 * Both steps report progress and error text through state, and excluded holds the keys of current
 * members.
 */
package com.pelnotix.staff.ui.groupnew

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.ApiException
import com.pelnotix.staff.data.addGroupMembers
import com.pelnotix.staff.data.groupMembers
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class GroupAddMembersViewModel(application: Application) : AndroidViewModel(application) {
  private val app = getApplication<App>()
  private var groupId = 0L

  private val _state = MutableStateFlow(GroupAddMembersState())
  val state: StateFlow<GroupAddMembersState> = _state

  // Members already in the group ("c<id>" customer / "s<id>" staff).
  private val _excluded = MutableStateFlow<Set<String>?>(null)
  val excluded: StateFlow<Set<String>?> = _excluded

  fun start(id: Long) {
    // Zero means no group yet, and a repeat of the same id is ignored, so calling start again does
    // not reload.
    if (id <= 0L || id == groupId) return
    groupId = id
    loadMembers()
  }

  fun retry() = loadMembers()

  private fun loadMembers() {
    val gid = groupId
    if (gid <= 0) return
    _state.update { it.copy(loading = true, loadError = null) }
    viewModelScope.launch {
      try {
        val ids = HashSet<String>()
        // Keeps the largest total any page reports, because the member list may be cut short by
        // the page limit below.
        var total = 0
        var page = 1
        var more: Boolean
        // Reads at most 8 pages of members.
        do {
          val r = app.api.groupMembers(gid, null, page)
          r.members.forEach { m ->
            val c = m.customerId
            val s = m.userId
            if (c != null && c > 0) ids.add("c$c")
            if (s != null && s > 0) ids.add("s$s")
          }
          if (r.counts.total > total) total = r.counts.total
          more = r.hasMore
          page++
        } while (more && page <= 8)
        // If no page reports a total, the distinct keys read are counted instead: with 3 members
        // read and cap 50, roomLeft is 47.
        if (total <= 0) total = ids.size
        val maxM = app.store.settings.maxGroupMembers
        _excluded.value = ids
        // With cap 50 and a total of 53, roomLeft is 0 rather than −3.
        _state.update { it.copy(loading = false, roomLeft = (maxM - total).coerceAtLeast(0)) }
      } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine ends when the view model is cleared, without
        // showing an error.
        if (e is CancellationException) throw e
        val msg =
          when {
            e is ApiException && e.status == 0 -> "No connection. Check your internet and try again."
            e is ApiException && (e.status == 403 || e.status == 404) ->
              "You cannot add people to this group."
            else -> (e as? ApiException)?.message?.takeIf { it.isNotBlank() } ?: "Could not read the members of this group."
          }
        _state.update { it.copy(loading = false, loadError = msg) }
      }
    }
  }

  fun add(people: List<Participant>) {
    val gid = groupId
    // The adding flag blocks a second request while one is still running.
    if (gid <= 0 || people.isEmpty() || _state.value.adding) return
    // Picking the same person twice sends their id only once.
    val staffIds = people.filter { it.isStaff }.map { it.id }.distinct()
    val customerIds = people.filter { !it.isStaff }.map { it.id }.distinct()
    _state.update { it.copy(adding = true, error = null) }
    viewModelScope.launch {
      try {
        val res = app.api.addGroupMembers(gid, staffIds, customerIds)
        val parts = mutableListOf<String>()
        val added = res.added.size
        if (added > 0) parts.add(if (added == 1) "1 person added." else "$added people added.")
        newGroupSkippedText(res.skipped)?.let { parts.add(it) }
        if (parts.isNotEmpty()) Toast.makeText(app, parts.joinToString(" "), Toast.LENGTH_LONG).show()
        // done is set whenever the call returns, however many people were added or skipped.
        _state.update { it.copy(adding = false, done = true) }
      } catch (e: Exception) {
        if (e is CancellationException) throw e
        val msg =
          if (e is ApiException && e.status == 0) "No connection. Check your internet and try again."
          else (e as? ApiException)?.message?.takeIf { it.isNotBlank() } ?: "Could not add these people."
        _state.update { it.copy(adding = false, error = msg) }
      }
    }
  }
}
