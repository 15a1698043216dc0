package com.pelnotix.staff.ui.starred

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.RtEvent
import com.pelnotix.staff.data.StarItem
import com.pelnotix.staff.data.StarPage
import com.pelnotix.staff.data.bool
import com.pelnotix.staff.data.long
import com.pelnotix.staff.data.obj
import com.pelnotix.staff.data.setStar
import com.pelnotix.staff.data.stars
import com.pelnotix.staff.data.str
import com.pelnotix.staff.ui.groupchat.groupInfoErrorText
import com.pelnotix.staff.ui.groupchat.groupInfoSafeMine
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Identity of a starred message, used to tell them apart when merging pages. */
fun starredKey(item: StarItem): String = "${item.chat.kind}:${item.message.id}"

/** Drop starred messages already seen, keeping the order of first arrival. */
internal fun starredDedupe(list: List<StarItem>): List<StarItem> {
    // HashSet.add returns false for a repeated key, so only the first occurrence survives.
    val seen = HashSet<String>()
    return list.filterTo(ArrayList(list.size)) { seen.add(starredKey(it)) }
}

// ───────────────────────── ViewModel ─────────────────────────

class StarredViewModel(application: Application) : AndroidViewModel(application) {

    private val app = getApplication<App>()

    private val _state = MutableStateFlow(StarredState())
    val state: StateFlow<StarredState> = _state

    /** Transient problems (failed load-more, a star change that didn't stick) shown as a toast. */
    private val _toasts = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val toasts: SharedFlow<String> = _toasts

    private var realtimeStarted = false

    /** Bumped on every load so a stale response can never overwrite newer state. */
    private var generation = 0

    /** True once [bind] has scoped the model — guards against duplicate binds. */
    private var bound = false

    /** Scope the saved messages to the open chat. */
    fun bind(kind: String?, chatId: Long) {
        // Any other kind, including null, makes the list unscoped, and chatId is forced to 0 so
        // equal scopes compare equal.
        val newKind = kind.takeIf { it == "direct" || it == "group" }
        val newChatId = if (newKind != null) chatId else 0L
        val current = _state.value
        // Binding again to the same scope keeps the loaded list and skips the fetch.
        if (bound && current.kind == newKind && current.chatId == newChatId) return
        bound = true
        // Re-binding clears the scope to the new chat and starts a fresh load.
        _state.value = StarredState(kind = newKind, chatId = newChatId)
        startRealtime()
        load(pull = false)
    }

    /** Sanitizes every message of [page] with groupInfoSafeMine before it is shown. */
    private fun prepare(page: StarPage): List<StarItem> =
        page.items.map { item -> item.copy(message = groupInfoSafeMine(item.message, null)) }

    /** Initial load — replaces the list. [silent] keeps the current list on screen (used by
     *  event-driven reloads). */
    fun load(pull: Boolean, silent: Boolean = false) {
        val scope = _state.value
        // The bumped generation invalidates every load or loadMore still in flight, so only the
        // newest request may write state.
        val gen = ++generation
        // The full-screen spinner shows only on a first, non-pull, non-silent load with an empty
        // list; otherwise the current rows stay visible.
        _state.update { it.copy(loading = !pull && !silent && it.items.isEmpty(),
                                refreshing = pull, error = null) }
        viewModelScope.launch {
            try {
                val page = app.api.stars(scope.kind, scope.chatId.takeIf { scope.kind != null }, null)
                if (gen != generation) return@launch // superseded by a newer bind/refresh
                _state.update {
                    it.copy(
                        items = starredDedupe(prepare(page)),
                        loading = false, refreshing = false, loadingMore = false, loaded = true,
                        nextCursor = page.nextCursor,
                        error = null,
                    )
                }
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                if (gen != generation) return@launch
                val msg = groupInfoErrorText(e, "Could not load your starred messages.")
                // The error screen shows only when there is nothing to keep. With rows on screen,
                // the error goes to a toast instead.
                val hadItems = _state.value.items.isNotEmpty()
                _state.update { it.copy(loading = false, refreshing = false, loadingMore = false,
                                        error = if (hadItems) null else msg) }
                // Silent reloads (realtime-driven) keep the current list; a failed pull toasts
                // instead of wiping the screen behind an error.
                if (hadItems && !silent) _toasts.tryEmit(msg)
            }
        }
    }

    /** Next page — appended to the list. A no-op at the end of the scope. */
    fun loadMore() {
        val scope = _state.value
        val cursor = scope.nextCursor ?: return
        // Skip while a page or the initial load is in flight.
        if (scope.loadingMore || scope.loading) return
        // The generation is read but not bumped. A bind or refresh that starts during this fetch
        // makes the page stale, while this page never cancels a newer load.
        val gen = generation
        _state.update { it.copy(loadingMore = true) }
        viewModelScope.launch {
            try {
                val page = app.api.stars(scope.kind, scope.chatId.takeIf { scope.kind != null },
                    cursor)
                if (gen != generation) return@launch // the scope moved on — drop the stale page
                _state.update { cur ->
                    // A first-page reload landed meanwhile, so this page no longer follows the rows shown.
                    if (cur.nextCursor != cursor) return@update cur.copy(loadingMore = false)
                    // Dedupe against everything loaded so far.
                    cur.copy(
                        items = starredDedupe(cur.items + prepare(page)),
                        loadingMore = false,
                        nextCursor = page.nextCursor,
                    )
                }
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                if (gen != generation) return@launch
                _state.update { it.copy(loadingMore = false) }
                // tryEmit never suspends. If the toast buffer is full, the message is dropped.
                _toasts.tryEmit(groupInfoErrorText(e, "Could not load more."))
            }
        }
    }

    /**
     * Remove the star optimistically (instant on screen), syncing to the server in the
     * background. Returns the item's index for the undo toast; a failed sync restores the row.
     */
    fun unstar(item: StarItem): Int {
        // The index is taken before removal, so undo can put the row back where it was.
        val index = _state.value.items.indexOfFirst { starredKey(it) == starredKey(item) }
        // The -1 tells the caller there is nothing to undo.
        if (index < 0) return -1                       // already gone
        _state.update { it.copy(items = it.items.filterNot { s -> starredKey(s) == starredKey(item) }) }
        viewModelScope.launch {
            try {
                app.api.setStar(item.chat.kind, item.message.id, starred = false)
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                restore(item, index)
                _toasts.tryEmit(groupInfoErrorText(e, "Could not remove the star."))
            }
        }
        return index
    }

    /** Undo: put the row back at its old index and re-star on the server. */
    fun restar(item: StarItem, index: Int) {
        restore(item, index)
        viewModelScope.launch {
            try {
                app.api.setStar(item.chat.kind, item.message.id, starred = true)
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                // If re-starring fails, the restored row is taken out again so the list matches
                // the server.
                _state.update { it.copy(items = it.items.filterNot { s -> starredKey(s) == starredKey(item) }) }
                _toasts.tryEmit(groupInfoErrorText(e, "Could not star the message again."))
            }
        }
    }

    private fun restore(item: StarItem, index: Int) {
        _state.update {
            // Restoring never duplicates a row that a reload has already brought back.
            if (it.items.any { s -> starredKey(s) == starredKey(item) }) it
            else {
                val list = it.items.toMutableList()
                // The list may have shrunk since the index was taken. Clamping keeps the add
                // valid: index 7 into a 3-row list inserts at position 3, the end.
                list.add(index.coerceIn(0, list.size), item)
                it.copy(items = list)
            }
        }
    }

    // ── Realtime ──

    private fun startRealtime() {
        // One collector serves every rebind. onEvent reads the current scope from _state, so it
        // follows the chat bound at the time of the event.
        if (realtimeStarted) return
        realtimeStarted = true
        viewModelScope.launch {
            app.realtime.events.collect { event ->
                try {
                    onEvent(event)
                } catch (e: CancellationException) { throw e } catch (_: Exception) {
                    // A single malformed payload must not kill the subscriber.
                }
            }
        }
    }

    private fun onEvent(e: RtEvent) {
        val p = e.payload
        when (e.type) {
            "stars.changed" -> {
                val kind = str(p, "kind") ?: return
                val messageId = long(p, "message_id")
                if (bool(p, "starred")) {
                    val state = _state.value
                    // An unscoped list (kind null) takes every starred message. A scoped list
                    // takes only those matching both kind and chat_id.
                    val inScope = state.kind == null ||
                        (state.kind == kind && long(p, "chat_id") == state.chatId)
                    // A reload happens only for a message not yet listed, so echoes of a local
                    // restar cause no fetch.
                    if (inScope && state.items.none { it.chat.kind == kind && it.message.id == messageId }) {
                        reloadSilently()
                    }
                } else {
                    removeLocally { it.chat.kind == kind && it.message.id == messageId }
                }
            }
            "message.deleted" -> {
                val messageId = long(p, "message_id")
                // This event covers direct chats only. Group deletions arrive as
                // group.message.deleted.
                removeLocally { it.chat.kind == "direct" && it.message.id == messageId }
            }
            "group.message.deleted" -> {
                val messageId = long(p, "message_id")
                removeLocally { it.chat.kind == "group" && it.message.id == messageId }
            }
            "group.removed" -> {
                val groupId = long(p, "group_id")
                removeLocally { it.chat.kind == "group" && it.chat.id == groupId }
            }
            "group.updated" -> obj(p, "group")?.let { group ->
                val id = long(group, "id")
                if (_state.value.items.any { it.chat.kind == "group" && it.chat.id == id }) reloadSilently()
            }
        }
    }

    private fun removeLocally(predicate: (StarItem) -> Boolean) {
        _state.update {
            if (it.items.none(predicate)) it else it.copy(items = it.items.filterNot(predicate))
        }
    }

    /** Debounced silent reload — a burst of realtime events (bulk delete, bulk star) collapses
     *  into a single fetch instead of one reload per event. */
    private var silentJob: Job? = null
    private fun reloadSilently() {
        silentJob?.cancel()
        silentJob = viewModelScope.launch {
            // Each call cancels the pending job and restarts the wait. Events at 0, 200 and 400 ms
            // produce one fetch, at about 900 ms.
            delay(500)
            load(pull = false, silent = true)
        }
    }
}
