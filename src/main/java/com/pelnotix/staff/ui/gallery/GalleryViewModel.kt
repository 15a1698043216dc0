package com.pelnotix.staff.ui.gallery

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.GalleryItem
import com.pelnotix.staff.data.GalleryPage
import com.pelnotix.staff.data.RtEvent
import com.pelnotix.staff.data.conversationMedia
import com.pelnotix.staff.data.groupMedia
import com.pelnotix.staff.data.long
import com.pelnotix.staff.data.obj
import com.pelnotix.staff.data.str
import com.pelnotix.staff.push.Notifier
import com.pelnotix.staff.ui.groupchat.groupInfoErrorText
import com.pelnotix.staff.ui.groupchat.groupInfoIsNotFound
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The Media/Links/Docs gallery tabs. */
const val GALLERY_MEDIA = "media"
const val GALLERY_LINKS = "links"
const val GALLERY_DOCS = "docs"
val GALLERY_TABS = listOf(GALLERY_MEDIA, GALLERY_LINKS, GALLERY_DOCS)

/** Gallery pagination page size. */
private const val GALLERY_PAGE = 30

/** Age (6 hours) past which cached gallery data counts as stale. */
private const val GALLERY_STALE_MS = 6L * 60 * 60 * 1000

/**
 * A stable identity for a gallery row (kind + message + url), used by the de-dupe set.
 */
fun galleryItemKey(it: GalleryItem) = "${it.kind}:${it.messageId}:${it.url ?: ""}"

/** De-dupe by [galleryItemKey], keeping the first occurrence (preserves the input order). */
internal fun galleryDedupe(list: List<GalleryItem>): List<GalleryItem> {
    val seen = HashSet<String>()
    // HashSet.add returns false for a key already seen, so later duplicates are dropped and the
    // first one stays.
    return list.filter { seen.add(galleryItemKey(it)) }
}

/**
 * Does this cached message heuristically carry gallery content?
 * Images, files, or a body that reads like it has a URL in it.
 */
internal fun galleryMayMatter(m: JSONObject?): Boolean {
    m ?: return false
    // Any "http" substring counts, case-insensitively. This is a loose guess, not URL parsing.
    return when (m.str("type")) {
        "image", "file" -> true
        else -> m.str("body")?.let { it.contains("http", ignoreCase = true) || it.contains("www.", true) }
            ?: false
    }
}

/**
 * Drives the full Media & Files gallery for one chat, paging through its shared media one tab
 * (kind) at a time and keeping it in sync with realtime events.
 */
class GalleryViewModel(application: Application) : AndroidViewModel(application) {

    private val app = getApplication<App>()
    private val _state = MutableStateFlow(GalleryState())
    val state: StateFlow<GalleryState> = _state

    /**
     * Per-tab request generation. Bumped on every fresh load so a slow response belonging to an
     * older request (the user re-selected a tab, or pulled to refresh) is DROPPED instead of
     * clobbering the newer one.
     */
    private val generations = HashMap<String, Int>()

    /** Bind to a chat; a no-op when already bound to the same chat with tabs present. */
    fun bind(kind: String, chatId: Long) {
        // Any kind other than "direct" is treated as a group.
        val norm = if (kind == "direct") "direct" else "group"
        val cur = _state.value
        // Re-binding the same chat keeps its loaded tabs instead of refetching.
        if (cur.kind == norm && cur.chatId == chatId && cur.tabs.isNotEmpty()) return
        silentJob?.cancel()
        for (t in GALLERY_TABS) nextGen(t)
        _state.value = GalleryState(kind = norm, chatId = chatId)
        startRealtime()
        load("media", false)
    }

    private fun nextGen(tab: String): Int {
        // Generations start at 1 per tab, and each call invalidates every request issued before it
        // for that tab.
        val g = (generations[tab] ?: 0) + 1
        generations[tab] = g
        return g
    }

    private fun putTab(tab: String, f: (GalleryTabState) -> GalleryTabState) {
        // Copies the map so the StateFlow receives a new value rather than a mutated one;
        // tabState(tab) supplies the starting state for a tab not yet in the map.
        _state.update { it.copy(tabs = HashMap(it.tabs).also { m -> m[tab] = f(it.tabState(tab)) }) }
    }

    private suspend fun fetch(tab: String, before: Long?): GalleryPage {
        val s = _state.value
        return when (s.kind) {
            "direct" -> app.api.conversationMedia(s.chatId, tab, before, GALLERY_PAGE)
            else -> app.api.groupMedia(s.chatId, tab, before, GALLERY_PAGE)
        }
    }

    /** Switch to [tab], loading it if it has never been fetched. */
    fun select(tab: String) {
        // Unknown tab names fall back to "media".
        val t = if (tab in GALLERY_TABS) tab else "media"
        _state.update { it.copy(tab = t) }
        val ts = _state.value.tabState(t)
        // Already loaded or loading tabs are only switched to, not refetched.
        if (!ts.loaded && !ts.loading) load(t, false)
    }

    /** Pull-to-refresh the first page of [tab]. */
    fun refresh(tab: String) {
        load(tab, true)
    }

    /** Quietly reload every loaded tab whose data is older than six hours. */
    fun refreshIfStale() {
        val now = System.currentTimeMillis()
        for ((key, ts) in _state.value.tabs) {
            // 21_600_000 ms is 6 h (6 × 60 × 60 × 1000); loadedAt of 0 means never stamped and is
            // skipped.
            if (ts.loaded && ts.loadedAt > 0L && now - ts.loadedAt > GALLERY_STALE_MS) load(key, false, true)
        }
    }

    /**
     * (Re)load the first page of [tab]. [pull] marks a pull-to-refresh; [silent] reloads in place
     * without the loading spinner.
     */
    fun load(tab: String, pull: Boolean, silent: Boolean = false) {
        val st = _state.value
        if (st.chatId <= 0L || st.gone != null) return  // nothing bound, or the chat is gone
        val gen = nextGen(tab)
        putTab(tab) {
            // The full spinner shows only for a plain load of an empty tab; pull uses the refresh
            // indicator, and silent shows neither.
            it.copy(loading = !pull && !silent && it.items.isEmpty(), refreshing = pull, error = null)
        }
        viewModelScope.launch {
            try {
                val page = fetch(tab, null)
                // A newer load or loadMore for this tab, or markGone, has bumped the generation,
                // so this page is discarded.
                if (generations[tab] != gen) return@launch  // superseded by a newer load
                putTab(tab) {
                    it.copy(
                        items = galleryDedupe(page.items),
                        loaded = true,
                        loading = false,
                        refreshing = false,
                        loadingMore = false,
                        hasMore = page.hasMore,
                        error = null,
                        loadedAt = System.currentTimeMillis(),
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failure from a superseded request is ignored as well, so it cannot overwrite
                // newer rows or errors.
                if (generations[tab] != gen) return@launch
                // A group that can no longer be found is marked gone instead of showing an error.
                if (groupInfoIsNotFound(e) && _state.value.kind == "group") {
                    markGone("not_found")
                    return@launch
                }
                val msg =
                    if (groupInfoIsNotFound(e)) "This chat is not available any more."
                    else groupInfoErrorText(e, "Could not load this list.")
                // A tab with rows stays loaded after a failure, so select() will not refetch it
                // automatically.
                putTab(tab) { it.copy(loaded = it.items.isNotEmpty(), loading = false, refreshing = false,
                    loadingMore = false,
                    // Keep existing rows visible; only surface the error when there's nothing to show.
                    error = if (it.items.isEmpty()) msg else null) }
            }
        }
    }

    /** Append the next page for [tab], paging before the last item's message id. No-op when caught up or already loading. */
    fun loadMore(tab: String) {
        val ts = _state.value.tabState(tab)
        if (!ts.hasMore || ts.loadingMore || ts.loading || ts.refreshing || ts.items.isEmpty()) return
        // Paging cursor: the next page is fetched before the message id of the last row shown.
        val cursor = ts.items.last().messageId
        // loadMore shares the tab's generation with load, so whichever request started last is the
        // only one applied.
        val gen = nextGen(tab)
        putTab(tab) { it.copy(loadingMore = true) }
        viewModelScope.launch {
            try {
                val page = fetch(tab, cursor)
                if (generations[tab] != gen) return@launch
                putTab(tab) {
                    it.copy(items = galleryDedupe(it.items + page.items),
                        loadingMore = false, hasMore = page.hasMore)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                if (generations[tab] != gen) return@launch
                // Stop paging rather than spin a failing request; the existing rows stay.
                putTab(tab) { it.copy(loadingMore = false, hasMore = false) }
            }
        }
    }

    // --- realtime ---------------------------------------------------------------------------------
    //
    // Live events drive:
    //   - deleted message -> drop it from its tab on screen
    //   - new media / group updated -> reload the loaded tabs (quietly)
    //   - group removed   -> mark the chat gone.

    private var realtimeStarted = false
    private fun startRealtime() {
        // One collector per ViewModel; it stays after rebinding, and onEvent reads the currently
        // bound chat each time.
        if (realtimeStarted) return
        realtimeStarted = true
        viewModelScope.launch {
            app.realtime.events.collect { ev ->
                // A bad event must not stop the collector; cancellation still propagates.
                try {
                    onEvent(ev)
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                }
            }
        }
    }

    private var silentJob: Job? = null

    /** Apply one realtime event to the bound chat's gallery. */
    private fun onEvent(e: RtEvent) {
        val s = _state.value
        if (s.chatId <= 0L || s.gone != null) return
        val p = e.payload
        if (s.kind == "group") {
            when (e.type) {
                "group.removed" -> {
                    // Falls back to "removed" when the event has no reason.
                    if (long(p, "group_id") == s.chatId) markGone(str(p, "reason") ?: "removed")
                    return
                }

                "group.updated" -> {
                    val g = obj(p, "group")
                    if (g != null && long(g, "id") == s.chatId) reloadLoadedSilently()
                    return
                }

                "group.message.created" -> {
                    if (long(p,"group_id") == s.chatId && galleryMayMatter(obj(p, "message")))
                        reloadLoadedSilently()
                    return
                }

                "group.message.deleted" -> {
                    if (long(p,"group_id") == s.chatId) dropMessage(long(p, "message_id"))
                    return
                }

                else -> {}
            }
        } else {
            when (e.type) {
                "message.deleted" -> {
                    if (long(p,"conversation_id") == s.chatId) dropMessage(long(p, "message_id"))
                    return
                }

                "message.created" -> {
                    val m = obj(p, "message")
                    if (m != null && long(m,"conversation_id") == s.chatId &&
                        galleryMayMatter(m)) reloadLoadedSilently()
                    return
                }

                else -> {}
            }
        }
    }

    /** Drop a deleted message from every tab on screen. */
    private fun dropMessage(messageId: Long) {
        // Message ids of zero or below are ignored.
        if (messageId <= 0L) return
        _state.update {
            val next = it.tabs.mapValues { (_, ts) ->
                ts.copy(items = ts.items.filterNot { m -> m.messageId == messageId })
            }
            it.copy(tabs = next)
        }
    }

    /** Quietly re-fetch every loaded tab's first page IN PLACE (never the loading spinner), so a
     *  burst of events coalesces into one refresh. */
    private fun reloadLoadedSilently() {
        // Cancelling restarts the 600 ms window, so events arriving less than 600 ms apart produce
        // one reload after the last of them.
        silentJob?.cancel()
        silentJob = viewModelScope.launch {
            delay(600)
            // Tabs never loaded stay untouched until selected.
            val tabs = _state.value.tabs.filterValues { it.loaded }.keys.toList()
            for (tab in tabs) load(tab, false, true)
        }
    }

    /**
     * The chat is confirmed gone — clear its notifications, show a permanent in-place marker instead
     * of errors, CANCEL any in-flight silent refresh so it can't re-arm a load against a gone chat,
     * and absorb per-tab load generations so a late in-flight page can't flip `gone` back to an item list.
     */
    private fun markGone(reason: String) {
        val cur = _state.value
        val chatId = cur.chatId
        try {
            // A failure to clear notifications must not stop the chat being marked gone.
            Notifier.cancelGroup(app, chatId)
        } catch (_: Exception) {
        }
        silentJob?.cancel()
        // Bumps every tab's generation so any fetch still in flight is dropped when it returns.
        for (t in GALLERY_TABS) nextGen(t)
        // A fresh state drops all tab rows; with gone set, load and onEvent return early from now
        // on.
        _state.value = GalleryState(kind = cur.kind, chatId = chatId, tab = cur.tab, gone = reason)
    }
}
