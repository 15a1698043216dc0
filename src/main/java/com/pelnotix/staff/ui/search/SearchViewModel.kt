package com.pelnotix.staff.ui.search

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.ChatItem
import com.pelnotix.staff.data.RtEvent
import com.pelnotix.staff.data.SearchHit
import com.pelnotix.staff.data.SearchPage
import com.pelnotix.staff.data.long
import com.pelnotix.staff.data.obj
import com.pelnotix.staff.data.searchAll
import com.pelnotix.staff.ui.groupchat.groupInfoErrorText
import com.pelnotix.staff.ui.groupchat.groupInfoSafeMine
import java.util.HashSet
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

const val SEARCH_MIN = 2
private const val SEARCH_MAX = 100

private const val SEARCH_PREFS = "aq_search"
private const val SEARCH_RECENT_MAX = 8

/** Stable identity of a hit: the chat kind ("g" group, "d" direct) plus the message id. */
fun searchHitKey(h: SearchHit): String = (if (h.chat.isGroup) "g" else "d") + h.message.id

// Keeps the first hit for each key, in order.
internal fun searchDedupe(list: List<SearchHit>): List<SearchHit> {
    val seen = HashSet<String>()
    // HashSet.add returns false for a key already seen, so only the first hit per key passes the
    // filter.
    return list.filter { seen.add(searchHitKey(it)) }
}

/**
 * Universal search.
 *
 * Typing is debounced 350ms; the Search key runs at once. One server call
 * searches conversations and messages. Recent searches are saved on submit
 * only (typing never saves), <= 8, deduplicated, clearable, >= 2 chars,
 * stored device-locally per signed-in user. Realtime events only patch or
 * re-run the current search.
 */
class SearchViewModel(application: Application) : AndroidViewModel(application) {

    private val app = application as App

    private val _state = MutableStateFlow(SearchState(recent = readRecent()))
    val state: StateFlow<SearchState> = _state

    private var debounceJob: Job? = null
    private var silentJob: Job? = null
    private var generation = 0

    init {
        // Realtime: patch / debounce the current search per event; a failing
        // event is ignored and never touches recent-searches storage.
        viewModelScope.launch {
            app.realtime.events.collect {
                try {
                    onEvent(it)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the collector stops with the scope; any other
                    // failure is swallowed so one bad event cannot end collection.
                    throw e
                } catch (_: Exception) {
                }
            }
        }
    }

    /** Text changed: cancel any pending run; clear results below 2 chars, else
     *  debounce 350 ms then search. Never saves a recent. */
    fun setQuery(q: String) {
        // Input is capped at 100 chars, so a 150-char paste keeps only its first 100.
        val v = if (q.length > SEARCH_MAX) q.substring(0, SEARCH_MAX) else q
        _state.update { it.copy(query = v, error = null) }
        debounceJob?.cancel()
        val t = v.trim()
        if (t.length < SEARCH_MIN) {
            // Bumping the generation here makes any in-flight search drop its result, so the
            // cleared list is not refilled by a stale response.
            generation++
            _state.update {
                it.copy(hits = emptyList(), chats = emptyList(), nextCursor = null,
                    loading = false, loadingMore = false, searched = "")
            }
            return
        }
        debounceJob = viewModelScope.launch {
            delay(350)
            search(t, silent = false)
        }
    }

    /** Explicit Search/Enter: search now (cancelling any pending debounce) and remember the query. */
    fun submit() {
        val t = _state.value.query.trim()
        if (t.length < SEARCH_MIN) return
        debounceJob?.cancel()
        rememberQuery(t)
        search(t, silent = false)
    }

    fun useRecent(q: String) {
        setQuery(q)
        // setQuery schedules a debounced run, and submit cancels it at once, searches immediately
        // and moves the query to the front of recents.
        submit()
    }

    fun setFilter(f: String) {
        // Any unrecognised filter falls back to "all".
        _state.update { it.copy(filter = if (f == "chats" || f == "groups") f else "all") }
    }

    fun retry() {
        val t = _state.value.query.trim()
        if (t.length >= SEARCH_MIN) search(t, silent = false)
    }

    /** Normalize every matched message through groupInfoSafeMine before dedupe. */
    private fun prepare(page: SearchPage): List<SearchHit> =
        page.hits.map { it.copy(message = groupInfoSafeMine(it.message, null)) }

    private fun search(q: String, silent: Boolean) {
        // Every run takes a new generation, so a response that lands after a newer search, or
        // after the query dropped below 2 chars, fails the check below and is discarded.
        val gen = ++generation
        // A silent refresh leaves the loading flag false, so no spinner replaces the visible
        // results.
        _state.update { it.copy(loading = !silent, error = null) }
        viewModelScope.launch {
            try {
                val page = app.api.searchAll(q, null)
                if (gen != generation) return@launch // newer query superseded
                _state.update {
                    it.copy(loading = false, loadingMore = false, hits = searchDedupe(prepare(page)),
                        chats = page.chats, nextCursor = page.nextCursor, searched = q, error = null)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (gen != generation) return@launch
                _state.update { s ->
                    // Silent (realtime) refresh keeps an already-visible result set
                    // rather than ever showing an error.
                    val keep = silent && s.hits.isNotEmpty()
                    s.copy(
                        loading = false, loadingMore = false, searched = q,
                        nextCursor = if (keep) s.nextCursor else null,
                        error = if (keep) null else groupInfoErrorText(e, "Search did not work."),
                    )
                }
            }
        }
    }

    fun loadMore() {
        val s = _state.value
        val cursor = s.nextCursor ?: return
        // Guards against overlapping page loads and against paging before any search has produced
        // results.
        if (s.loadingMore || s.loading || s.searched.isEmpty()) return
        // Paging reuses the current generation rather than taking a new one, so a fresh search
        // started meanwhile discards this page instead of appending it to the wrong query.
        val gen = generation
        val q = s.searched
        _state.update { it.copy(loadingMore = true) }
        viewModelScope.launch {
            try {
                val page = app.api.searchAll(q, cursor)
                if (gen != generation) return@launch
                _state.update {
                    it.copy(hits = searchDedupe(it.hits + prepare(page)), nextCursor = page.nextCursor, loadingMore = false)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (gen != generation) return@launch
                // Clearing the cursor stops further paging for this result set after one failed
                // page; a new search supplies a fresh cursor.
                _state.update { it.copy(loadingMore = false, nextCursor = null) }
            }
        }
    }

    // Recent searches — per signed-in user, device-local, post-submit only.

    private fun prefsKey(): String = "recent_${app.store.user?.id ?: 0L}"

    private fun readRecent(): List<String> = try {
        val raw = app.getSharedPreferences(SEARCH_PREFS, Context.MODE_PRIVATE)
            .getString(prefsKey(), "") ?: ""
        // Blank lines are dropped and at most 8 entries are kept, even if storage holds more.
        raw.split('\n').map { it.trim() }.filter { it.isNotEmpty() }.take(SEARCH_RECENT_MAX)
    } catch (_: Exception) { emptyList() }

    private fun writeRecent(list: List<String>) {
        try {
            app.getSharedPreferences(SEARCH_PREFS, Context.MODE_PRIVATE)
                .edit().putString(prefsKey(), list.joinToString("\n")).apply()
        } catch (_: Exception) {
        }
    }

    fun rememberQuery(q: String) {
        // Entries are stored joined by newlines, so a newline inside a query would otherwise split
        // into two entries when read back.
        val t = q.trim().replace('\n', ' ')
        if (t.length < SEARCH_MIN) return
        val next = buildList {
            add(t)
            // Duplicates are matched ignoring case and the newest spelling goes first: with recent
            // ["Foo", "bar"], remembering "foo" gives ["foo", "bar"].
            _state.value.recent.forEach { if (!it.equals(t, ignoreCase = true)) add(it) }
        }.take(SEARCH_RECENT_MAX)
        _state.update { it.copy(recent = next) }
        writeRecent(next)
    }

    fun removeRecent(q: String) {
        // Removal matches exactly, including case, unlike the case-insensitive dedupe in
        // rememberQuery.
        val next = _state.value.recent.filter { it != q }
        _state.update { it.copy(recent = next) }
        writeRecent(next)
    }

    fun clearRecent() {
        _state.update { it.copy(recent = emptyList()) }
        writeRecent(emptyList())
    }

    // Realtime — patch / debounce only the current search.

    private fun onEvent(e: RtEvent) {
        val p = e.payload
        when (e.type) {
            // Remove the deleted row by id, never by shifting positions.
            "message.deleted" -> {
                val id = p.long("message_id")
                // Only DM hits (!isGroup) match by message id.
                _state.update { s -> s.copy(hits = s.hits.filter { !(!it.chat.isGroup && it.message.id == id) }) }
            }
            "group.message.deleted" -> {
                val id = p.long("message_id")
                // Only group hits match by message id.
                _state.update { s -> s.copy(hits = s.hits.filter { !(it.chat.isGroup && it.message.id == id) }) }
            }
            // A removed group's messages and its conversation row are dropped
            // from the current results by group id.
            "group.removed" -> {
                val gid = p.long("group_id")
                _state.update { s ->
                    s.copy(
                        hits = s.hits.filter { !(it.chat.isGroup && it.chat.id == gid) },
                        chats = s.chats.filter { !(it is ChatItem.GroupChat && it.id == gid) },
                    )
                }
            }
            "group.updated" -> {
                // A group in the current results changed — refresh the current
                // search quietly so result content stays current without an
                // error flash.
                val gid = p.obj("group")?.long("id") ?: return
                val cur = _state.value
                if (cur.searched.isNotEmpty() && cur.hits.any { it.chat.isGroup && it.chat.id == gid }) {
                    silentJob?.cancel()
                    // Short delay so repeated updates collapse into one refresh.
                    silentJob = viewModelScope.launch {
                        delay(500)
                        // The query is reread when the delay ends, so the refresh follows the
                        // latest search and is skipped if the query was cleared meanwhile.
                        if (_state.value.searched.isNotEmpty()) search(_state.value.searched, silent = true)
                    }
                }
            }
            else -> Unit
        }
    }
}
