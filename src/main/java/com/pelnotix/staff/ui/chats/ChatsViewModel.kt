/*
 * Backs the chat list screen. It keeps a ChatsState in a StateFlow and sends one-off toast texts
 * through a SharedFlow. First pages come from app.api.chats on creation and on every filter, label
 * or search change, and loadMore appends later pages by cursor; the loadSeq generation counter
 * drops any result that a newer load has overtaken. Realtime events and read notices are routed to
 * handlers that patch rows through upsert and dropRow, adjust totalUnread through bumpUnread, and
 * then schedule a delayed server counters fetch to reconcile the totals. Row actions patch the row
 * at once and put the old value back when the request fails.
 */
package com.pelnotix.staff.ui.chats

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.ApiException
import com.pelnotix.staff.data.ChatCounters
import com.pelnotix.staff.data.ChatItem
import com.pelnotix.staff.data.ChatLastMessage
import com.pelnotix.staff.data.Conversation
import com.pelnotix.staff.data.Customer
import com.pelnotix.staff.data.GroupInfo
import com.pelnotix.staff.data.GroupSummary
import com.pelnotix.staff.data.GroupViewer
import com.pelnotix.staff.data.MemberRef
import com.pelnotix.staff.data.Message
import com.pelnotix.staff.data.RtEvent
import com.pelnotix.staff.data.Staff
import com.pelnotix.staff.data.chatCounters
import com.pelnotix.staff.data.chats
import com.pelnotix.staff.data.groups
import com.pelnotix.staff.data.markGroupRead
import com.pelnotix.staff.data.muteConversation
import com.pelnotix.staff.data.muteGroup
import com.pelnotix.staff.data.pinGroupChat
import com.pelnotix.staff.data.reportConversation
import com.pelnotix.staff.data.setConversationResolved
import com.pelnotix.staff.data.setCustomerGroups
import com.pelnotix.staff.data.str
import com.pelnotix.staff.push.NotifTools
import com.pelnotix.staff.push.Notifier
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The chat list: the loaded rows, the filters, search, pagination, and the realtime events that
 * keep the list live - a new message moves its chat with a preview + unread badge, and a resolve /
 * pin / mute / group change patches the row in place.
 */
class ChatsViewModel(application: Application) : AndroidViewModel(application) {

    private val app = getApplication<App>()

    /**
     * The starting filter is derived from the value persisted in app.store.chatFilter, so the list
     * reopens on the last system filter that was saved.
     */
    private val _state = MutableStateFlow(ChatsState(filter = chatsInitialFilter(app.store.chatFilter)))
    val state: StateFlow<ChatsState> = _state

    /** One-off messages shown as a toast. */
    private val _toasts = MutableSharedFlow<String>(extraBufferCapacity = 8)
    /**
     * With no replay, a toast emitted while nothing collects is dropped. The buffer of 8 lets
     * tryEmit from non-suspending code succeed without waiting on a slow collector.
     */
    val toasts: SharedFlow<String> = _toasts

    private var loadJob: Job? = null
    /**
     * Generation counter. Each load() increments it and captures the new value, and a response is
     * applied only while its captured value still equals loadSeq. loadMore() captures it without
     * incrementing.
     */
    private var loadSeq = 0

    /**
     * Set only after a successful first-page load, from the monotonic elapsedRealtime clock.
     * refreshIfStale compares against it.
     */
    private var lastLoadAt = 0L
    /**
     * Keyed by row key ("d<id>" or "g<id>"). Each entry is the timer that removes that row's
     * typing text, and it is replaced whenever typing restarts.
     */
    private val typingJobs = HashMap<String, Job>() // compositeKey -> decay job
    private var reloadJob: Job? = null
    /**
     * Group message, viewer, update, members and typing events for ids in this set are ignored.
     * onGroupAdded removes an id again when the group comes back.
     */
    private val goneGroups = HashSet<Long>() // groups removed this session, for a toast + stale events
    private var countersJob: Job? = null
    private var queryJob: Job? = null

    val filter: String get() = _state.value.filter

    /**
     * The first load and the label fetch are started before the subscriptions, so the list is
     * already requested when the first realtime event arrives.
     */
    init {
        load(clear = true)
        refreshLabels()
        viewModelScope.launch {
            app.realtime.events.collect { e ->
                try {
                    // Every event type is routed through onEvent. An exception thrown while
                    // handling one event is swallowed so that collect keeps running.
                    onEvent(e)
                } catch (ex: Exception) {
                    // one bad payload must not kill the live subscription
                }
            }
        }
        // A conversation read elsewhere settles the row's badge too.
        viewModelScope.launch {
            // Each emitted id is a direct conversation that was read somewhere else. Its row is
            // zeroed and the total adjusted without a server call.
            app.readEvents.collect { conversationId -> clearDirectUnread(conversationId) }
        }
    }

    // --- loading --------------------------------------------------------------------------

    fun refresh() {
        // A pull keeps the current rows, shows the refreshing spinner, and on failure also emits a
        // toast.
        load(clear = false, pull = true)
        refreshLabels()
    }

    fun retry() {
        // Retry clears the rows and shows the full loading state again, so an error screen is
        // replaced by a spinner.
        load(clear = true)
        refreshLabels()
    }

    /** Silent reload, at most once a minute and only with nothing in flight. */
    fun refreshIfStale() {
        val s = _state.value
        if (s.loading || s.refreshing) return
        // Example: last load at 100_000 ms and now at 150_000 ms gives a gap of 50_000 < 60_000,
        // so nothing happens. At 161_000 ms the silent reload runs.
        if (SystemClock.elapsedRealtime() - lastLoadAt < 60_000) return
        load(clear = false, silentRefresh = true)
    }

    /**
     * The flags are checked in order, so clear wins over pull and pull wins over silentRefresh.
     * Only clear empties the rows and the cursor.
     */
    private fun load(clear: Boolean, pull: Boolean = false, silentRefresh: Boolean = false) {
        // Cancelling stops the previous request. The seq check after the await is what actually
        // keeps an overtaken response from being applied.
        loadJob?.cancel()
        val seq = ++loadSeq
        val s = _state.value
        // Filter, label and query are read before the launch, so the request matches the state at
        // the moment load() was called.
        val filter = s.filter
        val label = s.labelId
        val query = s.query.trim()

        _state.update {
            if (clear) it.copy(
                loading = true, refreshing = false, loadingMore = false, reloading = false,
                errorText = null, offline = false, pinned = emptyList(), items = emptyList(), nextCursor = null,
            ) else if (pull) {
                it.copy(refreshing = true, loadingMore = false, reloading = false, errorText = null, offline = false)
            } else if (silentRefresh) {
                // A silent reload raises no spinner and leaves any existing error text in place.
                // Only a stuck loadingMore flag is reset.
                it.copy(loadingMore = false)
            } else {
                it.copy(loadingMore = false, reloading = true, errorText = null, offline = false)
            }
        }
        loadJob = viewModelScope.launch {
            try {
                // The "label" filter without a chosen label id is sent as "all".
                val f = if (filter == "label" && label == null) "all" else filter
                // A blank query is sent as null, and a null cursor asks for the first page, 30
                // rows at a time.
                val page = app.api.chats(f, query.ifEmpty { null }, label, null, 30)
                if (seq != loadSeq) return@launch
                lastLoadAt = SystemClock.elapsedRealtime()
                // LinkedHashSet.add returns false for a key it already holds, so this keeps only
                // the first pinned row per key in server order. Example: keys d1, g2, d1 become
                // d1, g2.
                val pinned = LinkedHashSet<String>().let { ids ->
                    page.pinned.filter { ids.add(it.key) }
                }
                // Rows already shown in the pinned section are removed from the main list, so one
                // chat never appears in both.
                val seenRow = HashSet(pinned.map { it.key })
                val list = chatsSortRows(page.chats.filterNot { seenRow.contains(it.key) })
                _state.update {
                    it.copy(
                        loading = false, refreshing = false, reloading = false, errorText = null,
                        offline = false, pinned = pinned, items = list, nextCursor = page.nextCursor,
                        counters = page.counters, totalUnread = page.counters.unreadMessages,
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown, so a load that was replaced never writes an error into
                // the state.
                throw e
            } catch (e: Exception) {
                if (seq != loadSeq) return@launch
                // An ApiException with status 0 is treated as offline. Any other failure only sets
                // the error text.
                val offline = e is ApiException && e.status == 0
                _state.update {
                    it.copy(
                        loading = false, refreshing = false, reloading = false, offline = offline,
                        // A silent reload keeps the rows on screen without an error.
                        errorText = if (silentRefresh && !it.isEmpty) null
                            else chatsErrorText(e, "Could not load your chats."),
                    )
                }
                // The toast comes in addition to the error state, so a pull-to-refresh failure is
                // visible even when the rows stay on screen.
                if (pull) _toasts.tryEmit(chatsErrorText(e, "Could not refresh."))
            }
        }
    }

    /** Append the next page (infinite scroll). Rows already present (by composite key) are skipped. */
    fun loadMore() {
        val s = _state.value
        // A null cursor means the last page has been reached.
        val cursor = s.nextCursor ?: return
        // No append runs while a first-page load or another append is in flight.
        if (s.loadingMore || s.loading || s.refreshing) return
        // A newer `load()` may have replaced the list meanwhile; appending this page would
        // splice stale rows in. Discard an append whose generation no longer matches.
        val seq = loadSeq
        _state.update { it.copy(loadingMore = true) }
        viewModelScope.launch {
            try {
                val f = if (s.filter == "label" && s.labelId == null) "all" else s.filter
                val page = app.api.chats(f, s.query.trim().ifEmpty { null }, s.labelId, cursor, 30)
                // The newer load has already cleared the spinner flag.
                if (seq != loadSeq) return@launch
                _state.update {
                    // A first-page reload landed meanwhile, so this page no longer follows the rows shown.
                    if (it.nextCursor != cursor) return@update it.copy(loadingMore = false)
                    // The seen set is built inside the update from the current rows, so rows that
                    // realtime events inserted after the request was sent are not duplicated.
                    val seen = HashSet<String>()
                    it.pinned.forEach { r -> seen.add(r.key) }
                    it.items.forEach { r -> seen.add(r.key) }
                    it.copy(
                        loadingMore = false, nextCursor = page.nextCursor, counters = page.counters,
                        totalUnread = page.counters.unreadMessages,
                        items = chatsSortRows(it.items + page.chats.filterNot { r -> seen.contains(r.key) }),
                    )
                }
            } catch (e: Exception) {
                // loadingMore is reset before rethrowing, so a cancelled append cannot leave the
                // footer spinner stuck.
                if (e is CancellationException) {
                    _state.update { it.copy(loadingMore = false) }
                    throw e
                }
                // Other failures show no error or toast. The cursor is unchanged, so the next
                // scroll to the end tries the same page again.
                if (seq == loadSeq) _state.update { it.copy(loadingMore = false) }
            }
        }
    }

    // --- filters --------------------------------------------------------------------------

    /** A system filter. */
    fun setFilter(f: String) {
        // Unknown names, and "label" itself, become "all". Labels are chosen only through
        // setLabel, which also sets labelId.
        val filter = if (f in CHATS_FILTERS && f != "label") f else "all"
        val s = _state.value
        // Only a repeat of the current system filter is a no-op. Example: in filter "all" with
        // labelId null, setFilter("all") returns, but from label mode it reloads.
        if (filter == s.filter && s.labelId == null) return
        _state.update { it.copy(filter = filter, labelId = null) }
        saveFilter(filter)
        load(clear = true)
    }

    /** Search by name; the list reloads once typing pauses. */
    fun setQuery(q: String) {
        // Trimmed text is compared, so adding a trailing space updates the field without starting
        // a new search.
        val same = q.trim() == _state.value.query.trim()
        _state.update { it.copy(query = q) }
        if (same) return
        // Debounce: every change cancels the pending job, so typing "ann" within 350 ms runs a
        // single load. load() reads the query from state when it runs, so the latest text is used.
        queryJob?.cancel()
        queryJob = viewModelScope.launch {
            delay(350)
            load(clear = true)
        }
    }

    /** A label sub-filter. Picking the same label again is a no-op. */
    fun setLabel(id: Long) {
        if (_state.value.filter == "label" && _state.value.labelId == id) return
        _state.update { it.copy(filter = "label", labelId = id) }
        // Label mode itself is never persisted. "all" is saved, so a later start opens on the full
        // list.
        saveFilter("all")
        load(clear = true)
    }

    private fun saveFilter(f: String) {
        // A failing store write is ignored, and the in-memory filter stays as set.
        try { app.store.chatFilter = f } catch (e: Exception) { /* best-effort */ }
    }

    fun refreshLabels() {
        viewModelScope.launch {
            try {
                val groups = app.api.groups()
                // If the label the list is filtered to was just removed, fall back to the full
                // list instead of leaving an empty one.
                val selected = _state.value
                // Stale means label mode is active and the selected id is no longer among the
                // fetched groups. It is computed before the state update.
                val stale = selected.filter == "label" && selected.labelId?.let { id -> groups.none { g -> g.id == id } } == true
                _state.update { it.copy(labels = groups) }
                if (stale) {
                    // The filter falls back to "all" and the list reloads from scratch.
                    _state.update { it.copy(filter = "all", labelId = null) }
                    load(clear = true)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Labels are optional; keep the ones already shown.
            }
        }
    }

    // --- row lookup + helpers --------------------------------------------------------------

    /** The row with this composite key (pinned first). For the chat screen to seed a conversation. */
    fun row(key: String): ChatItem? = findRow(key)

    /**
     * Pinned rows are searched first. A key missing from both lists gives null, which makes every
     * patch helper below do nothing.
     */
    private fun findRow(key: String): ChatItem? {
        val s = _state.value
        return s.pinned.firstOrNull { it.key == key } ?: s.items.firstOrNull { it.key == key }
    }

    /** Patch-or-insert a row. */
    private fun upsert(row: ChatItem, float: Boolean) {
        // The row is placed by chatsPlaceRow with the float flag passed through. Only applyDirect
        // and onGroupAdded pass true.
        _state.update { chatsPlaceRow(it, row, float) }
    }

    private fun dropRow(key: String) {
        // The key is removed from both the pinned and main lists.
        _state.update { it.copy(pinned = it.pinned.filterNot { r -> r.key == key }, items = it.items.filterNot { r -> r.key == key }) }
    }

    private fun setRowUnread(key: String, unreadMessages: Int) {
        // A key that is not loaded is ignored, so unread changes only touch rows already in the
        // list.
        val r = findRow(key) ?: return
        upsert(chatsWithUnread(r, unreadMessages), false)
    }

    /** Muted - inbox-mute, or a direct chat in this device's mute store. */
    fun isMuted(item: ChatItem): Boolean =
        item.muted || (item is ChatItem.DirectChat && app.store.isConversationMuted(item.id))

    /**
     * Each call cancels the pending fetch, so a burst of events within 900 ms ends in a single
     * counters request.
     */
    private fun scheduleCounters(delayMs: Long = 900) {
        countersJob?.cancel()
        countersJob = viewModelScope.launch { refreshCountersAfter(delayMs) { state.value.counters } }
    }

    /** After [delayMs], the server's totals replace the ones shown when they differ. */
    private suspend fun refreshCountersAfter(delayMs: Long, current: () -> ChatCounters) {
        delay(delayMs)
        // A failed fetch leaves the local totals as they are. Cancellation is rethrown, so a
        // superseded timer simply stops.
        val fresh = try { app.api.chatCounters() } catch (e: CancellationException) { throw e } catch (e: Exception) { return }
        // The state changes only when the fetched counters differ from what current() returns
        // after the await, so an unchanged total triggers no new emission.
        if (fresh != current()) _state.update { it.copy(counters = fresh, totalUnread = fresh.unreadMessages) }
    }

    private fun bumpUnread(delta: Int) {
        if (delta != 0) {
            _state.update {
                // The total is clamped at zero. Example: a total of 2 with delta -5 becomes 0, not
                // -3.
                val next = (it.totalUnread + delta).coerceAtLeast(0)
                it.copy(counters = it.counters.copy(unreadMessages = next), totalUnread = next)
            }
        }
        // A reconcile is scheduled even for a zero delta, so the local guess is always checked
        // against the server soon after.
        scheduleCounters()
    }

    /** A direct chat was read - zero its row and settle the total. */
    private fun clearDirectUnread(conversationId: Long) {
        // Direct rows are keyed "d" plus the conversation id, and group rows "g" plus the group
        // id.
        val key = "d$conversationId"
        val r = findRow(key)
        if (r != null && r.unread > 0) {
            // The weight is read before the row is zeroed. The same amount is then removed from
            // the total.
            val before = chatsUnreadWeight(r)
            setRowUnread(key, 0)
            bumpUnread(-before)
        } else {
            // With no loaded row, or a row already at zero, only the server totals are re-checked.
            scheduleCounters()
        }
    }

    private fun scheduleReload() {
        val f = _state.value.filter
        // The delayed reload runs only on these filters. In label mode an unknown group's row is
        // never fetched this way.
        if (f != "all" && f != "unread" && f != "groups" && f != "pinned") return
        // Throttle, not debounce: the first event starts a 1200 ms timer, and events during that
        // window do not push it back.
        if (reloadJob?.isActive == true) return
        reloadJob = viewModelScope.launch {
            delay(1200)
            // The reload is skipped if a visible load or refresh is already running by then.
            if (!_state.value.loading && !_state.value.refreshing) load(false, silentRefresh = true)
        }
    }

    // --- row actions -----------------------------------------------------------------------

    /** Pin / unpin; the row is patched right away. */
    fun togglePin(item: ChatItem) {
        // The flipped pin is shown at once. A failed request puts back the original item and shows
        // a toast.
        val next = !item.pinned
        upsert(chatsWithPinned(item, next), false)
        viewModelScope.launch {
            try {
                if (item is ChatItem.GroupChat) app.api.pinGroupChat(item.id, next) else app.api.pinConversation(item.id, next)
            } catch (e: Exception) {
                upsert(item, false)
                _toasts.tryEmit(chatsErrorText(e, "Could not change the pin."))
            }
        }
    }

    /** Mark a chat read. Optimistic; reverts on failure. */
    fun markRead(item: ChatItem) {
        // Weight and unread count are captured before zeroing, so the revert after a failure
        // restores exactly these values.
        val weight = chatsUnreadWeight(item)
        val unread = item.unread
        when (item) {
            is ChatItem.DirectChat -> {
                // A direct chat without a last message has no id to mark read up to, so nothing
                // changes.
                val upTo = item.conversation.lastMessage?.id ?: return
                setRowUnread(item.key, 0)
                bumpUnread(-weight)
                // Failures while cancelling the shown notifications are ignored.
                try { Notifier.cancelConversation(app, item.id) } catch (e: Exception) { }
                viewModelScope.launch {
                    try {
                        app.api.markRead(item.id, upTo)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        setRowUnread(item.key, unread); bumpUnread(weight)
                        _toasts.tryEmit(chatsErrorText(e, "Could not mark as read."))
                    }
                }
            }
            is ChatItem.GroupChat -> {
                val upTo = item.group.lastMessage?.id ?: return
                setRowUnread(item.key, 0)
                bumpUnread(-weight)
                try { Notifier.cancelGroup(app, item.id) } catch (e: Exception) { }
                viewModelScope.launch {
                    try {
                        val viewer = app.api.markGroupRead(item.id, upTo)
                        // The row is looked up again after the await, since events may have
                        // changed it in the meantime. A viewer with groupId 0 or less is not
                        // applied.
                        val current = findRow(item.key) as? ChatItem.GroupChat
                        if (current != null && viewer.groupId > 0) upsert(chatsGroupFromViewer(current, viewer), false)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        setRowUnread(item.key, unread); bumpUnread(weight)
                        _toasts.tryEmit(chatsErrorText(e, "Could not mark as read."))
                    }
                }
            }
        }
    }

    /** Set the mute window. "off" unmutes. */
    fun mute(item: ChatItem, duration: String) {
        // Any duration other than "off" counts as muted.
        val muted = duration != "off"
        viewModelScope.launch {
            try {
                when (item) {
                    is ChatItem.DirectChat -> {
                        val c = app.api.muteConversation(item.id, duration)
                        // An unmute also clears a mute kept on this phone only (see MuteSync).
                        if (!muted) app.store.setConversationMuted(item.id, false)
                        // mutedUntil comes from the server's reply and is kept only while muted.
                        upsert(item.copy(muted = muted, mutedUntil = if (muted) c.mutedUntil else null), false)
                    }
                    is ChatItem.GroupChat -> {
                        val viewer = app.api.muteGroup(item.id, duration)
                        if (viewer.groupId > 0) upsert(chatsGroupFromViewer(item, viewer), false)
                    }
                }
                // isMuted also reads the device store, which is not part of the state, so this
                // counter gives observers a state change after every successful mute or unmute.
                _state.update { it.copy(muteVersion = it.muteVersion + 1) }
            } catch (e: Exception) {
                _toasts.tryEmit(chatsErrorText(e, "Could not change the mute."))
            }
        }
    }

    fun unmute(item: ChatItem) = mute(item, "off")

    fun setResolved(item: ChatItem.DirectChat, resolved: Boolean) {
        viewModelScope.launch {
            try {
                val conversation = app.api.setConversationResolved(item.id, resolved)
                // The server's conversation is applied through the same path as realtime updates.
                // The toast follows the returned resolved flag, not the requested one.
                applyDirect(conversation)
                _toasts.tryEmit(if (conversation.resolved) "Chat marked as resolved" else "Chat reopened")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _toasts.tryEmit(chatsErrorText(e, "Could not change the chat status."))
            }
        }
    }

    /** Save the customer's labels - the customer's, so EVERY row for them updates. */
    fun saveLabels(customer: Customer, labelIds: List<Long>) {
        viewModelScope.launch {
            try {
                // The customer returned by the server updates every row for that customer.
                applyCustomer(app.api.setCustomerGroups(customer.id, labelIds))
                _toasts.tryEmit("Labels saved")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _toasts.tryEmit(chatsErrorText(e, "Could not save the labels."))
            }
        }
    }

    /**
     * onDone gets true after a successful send and false after a failure. On cancellation it is
     * not called.
     */
    fun report(item: ChatItem.DirectChat, reason: String, details: String, block: Boolean, onDone: (Boolean) -> Unit) {
        viewModelScope.launch {
            try {
                app.api.reportConversation(item.id, reason, details.trim().ifEmpty { null }, block)
                // With block, the customer is marked blocked locally, which may move rows out of
                // the current filter.
                if (block) applyCustomer(item.conversation.customer.copy(blocked = true))
                _toasts.tryEmit("Report sent. The owner will review it.")
                onDone(true)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _toasts.tryEmit(chatsErrorText(e, "Could not send the report."))
                onDone(false)
            }
        }
    }

    // --- cross-screen patches --------------------------------------------------------------

    /** The customer's name / photo / labels changed - update every row for them. */
    fun applyCustomer(c: Customer) {
        _state.update {
            // Rows that stop matching the current filter or label after the change are dropped.
            // Example: removing a label while viewing that label removes the row.
            val pinned = it.pinned.map { r -> r.withCustomer(c) }.filter { r -> chatsRowFits(r, it.filter, it.labelId) }
            val items = it.items.map { r -> r.withCustomer(c) }.filter { r -> chatsRowFits(r, it.filter, it.labelId) }
            it.copy(pinned = pinned, items = items)
        }
    }

    /**
     * Only direct chats of this customer are rebuilt, and a blank avatar URL becomes null.
     */
    private fun ChatItem.withCustomer(c: Customer): ChatItem =
        if (this is ChatItem.DirectChat && conversation.customer.id == c.id) {
            copy(
                title = c.displayName,
                avatarUrl = c.avatarUrl?.takeIf { it.isNotBlank() },
                conversation = conversation.copy(customer = c),
            )
        } else this

    /** A teammate was assigned to every chat of `customerId`. */
    fun applyAssigned(customerId: Long, staff: Staff) {
        // Unlike applyCustomer, the filter is not re-checked here; rows are only patched.
        _state.update {
            it.copy(
                pinned = it.pinned.map { r -> r.withAssigned(customerId, staff) },
                items = it.items.map { r -> r.withAssigned(customerId, staff) },
            )
        }
    }

    private fun ChatItem.withAssigned(customerId: Long, staff: Staff): ChatItem =
        if (this is ChatItem.DirectChat && conversation.customer.id == customerId) {
            copy(conversation = conversation.copy(staff = staff))
        } else this

    // --- realtime --------------------------------------------------------------------------

    private fun setTyping(key: String, text: String) {
        // A new start replaces the running timer, so the text stays until 6 s after the latest
        // start event.
        typingJobs.remove(key)?.cancel()
        _state.update { it.copy(typing = it.typing + (key to text)) }
        typingJobs[key] = viewModelScope.launch {
            delay(6000)
            typingJobs.remove(key)
            _state.update { it.copy(typing = it.typing - key) }
        }
    }

    private fun clearTyping(key: String) {
        typingJobs.remove(key)?.cancel()
        // The state is touched only if the key is present, which avoids an empty emission for each
        // message.
        if (_state.value.typing.containsKey(key)) _state.update { it.copy(typing = it.typing - key) }
    }

    /**
     * Event types not listed are ignored.
     */
    private fun onEvent(e: RtEvent) {
        val p = e.payload
        when (e.type) {
            "message.created" -> onDirectMessage(p)
            "message.deleted" -> onDirectDeleted(p)
            "conversation.updated" -> p.optJSONObject("conversation")?.let { applyDirect(Conversation.from(it)) }
            "conversation.viewer" -> onConversationViewer(p)
            "typing" -> onDirectTyping(p)
            "group.message.created" -> onGroupMessage(p)
            "group.message.updated" -> onGroupMessageUpdated(p)
            "group.message.deleted" -> onGroupMessageDeleted(p)
            "group.viewer" -> onGroupViewer(p)
            "group.added" -> onGroupAdded(p)
            "group.removed" -> onGroupRemoved(p)
            "group.updated" -> onGroupUpdated(p)
            "group.members" -> onGroupMembers(p)
            "group.typing" -> onGroupTyping(p)
        }
    }

    private fun applyDirect(c: Conversation) {
        // Ids of zero or less are ignored.
        if (c.id <= 0) return
        val key = "d${c.id}"
        val prior = findRow(key)
        val priorDirect = prior as? ChatItem.DirectChat
        val prev = priorDirect?.conversation
        // A payload without the customer's labels or the assigned staff keeps the ones the row
        // already has, so an unrelated update doesn't wipe them out of the list.
        val merged = if (prev == null) c else c.copy(
            customer = if (c.customer.groups.isEmpty() && prev.customer.groups.isNotEmpty()) c.customer.copy(groups = prev.customer.groups) else c.customer,
            staff = c.staff ?: prev.staff,
        )
        // A payload without a mute flag keeps the row's previous state, or false for a new row.
        // mutedUntil is taken from the payload only when the payload carries muted.
        val muted = c.muted ?: priorDirect?.muted ?: false
        val mutedUntil = if (c.muted != null) c.mutedUntil else priorDirect?.mutedUntil
        // Sort by the last message's time, else the conversation's update time, else the row's old one.
        val last = merged.lastMessage
        // Example: a blank last-message time and a blank updatedAt fall back to the previous row's
        // sortAt, or to "" for a new row.
        val sortSource = last?.at?.takeIf { it.isNotBlank() } ?: merged.updatedAt.ifBlank { priorDirect?.sortAt ?: "" }
        val item = ChatItem.DirectChat(
            key = key, id = c.id, title = merged.customer.displayName,
            avatarUrl = merged.customer.avatarUrl?.takeIf { it.isNotBlank() },
            sortAt = sortSource, pinned = c.pinned, muted = muted,
            mutedUntil = if (muted) mutedUntil else null,
            unread = c.unread, conversation = merged,
        )
        upsert(item, true)
        // For an existing row the total moves by the difference in weight. A new row is not
        // counted locally, so the server totals are fetched instead.
        if (priorDirect != null) bumpUnread(chatsUnreadWeight(item) - chatsUnreadWeight(priorDirect))
        else scheduleCounters()
    }

    private fun onDirectMessage(p: JSONObject) {
        // An event without a conversation object is ignored.
        val conv = Conversation.from(p.optJSONObject("conversation") ?: return)
        if (conv.id <= 0) return
        applyDirect(conv)
        // A new message ends that chat's typing indicator.
        clearTyping("d${conv.id}")
        // Tone a customer message in a chat that isn't open, unless it is muted.
        val msg = p.optJSONObject("message")
        val fromCustomer = msg?.optJSONObject("sender")?.optString("type", "") == "customer"
        // A tone plays only for customer messages while the app is in the foreground and a
        // different conversation, or none, is open.
        if (fromCustomer && app.isForeground && app.openConversationId != conv.id) {
            val row = findRow("d${conv.id}")
            // Without a loaded row, mute comes from the payload or from the device mute store.
            val muted = if (row != null) isMuted(row) else conv.muted == true || app.store.isConversationMuted(conv.id)
            // The key "d<conversation>:<message id>" is passed to playToneOnce with each message.
            if (!muted) NotifTools.playToneOnce(app, app.store, "d${conv.id}:${msg?.optLong("id", 0L) ?: 0L}")
        }
    }

    /** The viewer's mute changed - keep the row in sync. */
    private fun onConversationViewer(p: JSONObject) {
        val convId = p.optLong("conversation_id", 0L)
        if (convId <= 0) return
        // Only rows already loaded are patched. The mute time is kept only when muted is true.
        val row = findRow("d$convId") as? ChatItem.DirectChat ?: return
        val muted = p.optBoolean("muted", false)
        upsert(row.copy(muted = muted, mutedUntil = if (muted) p.str("muted_until") else null), false)
    }

    /**
     * A direct message was deleted. Only patch the list preview if that message IS the row's
     * last - re-rendering "This message was deleted" over an older one would clobber the real preview.
     */
    private fun onDirectDeleted(p: JSONObject) {
        val convId = p.optLong("conversation_id", 0L)
        val messageId = p.optLong("message_id", 0L)
        if (convId <= 0 || messageId <= 0) return
        val row = findRow("d$convId") as? ChatItem.DirectChat ?: return
        val last = row.conversation.lastMessage ?: return
        if (last.id != messageId) return
        upsert(row.copy(conversation = row.conversation.copy(lastMessage = last.copy(preview = "This message was deleted"))), false)
    }

    private fun onDirectTyping(p: JSONObject) {
        // Only customer typing is shown in the list. Other senders are ignored.
        if (p.optString("who", "") != "customer") return
        val convId = p.optLong("conversation_id", 0L)
        if (convId <= 0) return
        val key = "d$convId"
        // Any state other than "start" clears the indicator at once.
        if (p.optString("state", "") == "start") setTyping(key, "typing\u2026") else clearTyping(key)
    }

    private fun onGroupMessage(p: JSONObject) {
        val gid = p.optLong("group_id", 0L)
        if (gid <= 0 || gid in goneGroups) return
        val key = "g$gid"
        clearTyping(key)
        val prior = findRow(key) as? ChatItem.GroupChat
        // The row's viewerKey is what Message.fromGroup receives to decide mineFlag. Without a row
        // it is null.
        val myKey = prior?.group?.viewerKey
        val mo = p.optJSONObject("message")
        val m = mo?.let { Message.fromGroup(it, myKey) }
        val mine = m?.mineFlag == true
        // A payload without a message is treated as a system event, so it never counts as unread.
        val system = m == null || m.isSystem
        val open = app.openGroupId == gid
        // A message this merchant hasn't opened, from someone ELSE, that isn't a system event. It
        // drives the unread badge here AND the tone below - one rule, so they can't disagree.
        val countsUnread = !mine && !system && !open

        // A group not in the list has its unread counted locally, is fetched by a delayed reload,
        // and gets a tone with muted false because its mute state is unknown here.
        if (prior == null) {
            if (countsUnread) bumpUnread(1) else scheduleCounters()
            scheduleReload()
            if (countsUnread && m != null) playGroupTone(gid, m, muted = false, myKey = null)
            return
        }
        val lm = p.optJSONObject("last_message")?.let { ChatLastMessage.from(it) } ?: prior.group.lastMessage
        // The sort time is sort_at, then the last message time, then the row's old value. Blank
        // strings are skipped at each step.
        val at = p.str("sort_at")?.takeIf { it.isNotBlank() } ?: lm?.at?.takeIf { it.isNotBlank() } ?: prior.sortAt
        // An open group is read on the spot, so its badge is zero.
        val unread = when {
            open -> 0
            countsUnread -> prior.unread + 1
            else -> prior.unread
        }
        upsert(prior.copy(sortAt = at, unread = unread, group = prior.group.copy(lastMessage = lm)), false)
        // Example: prior 3 and a counted message gives 4 and +1. With the group open it gives 0
        // and -3. A non-counted message gives a delta of 0.
        bumpUnread(unread - prior.unread)
        if (countsUnread && m != null) playGroupTone(gid, m, muted = prior.muted, myKey = myKey)
    }

    /** Tone a group message the merchant hasn't opened. A mention overrides a chat mute. */
    private fun playGroupTone(gid: Long, m: Message, muted: Boolean, myKey: String?) {
        if (!app.isForeground) return
        if (app.openGroupId == gid) return
        // A mention of the viewer's key plays the tone even in a muted group.
        val mentioned = myKey != null && myKey in m.mentions
        if (muted && !mentioned) return
        // The key "g<group>:<message id>" is passed to playToneOnce, in the same form as the
        // direct-chat key.
        NotifTools.playToneOnce(app, app.store, "g$gid:${m.id}")
    }

    /** A group message changed - patch the row's last-message preview. */
    private fun onGroupMessageUpdated(p: JSONObject) {
        val gid = p.optLong("group_id", 0L)
        if (gid <= 0 || gid in goneGroups) return
        val prior = findRow("g$gid") as? ChatItem.GroupChat ?: return
        val mo = p.optJSONObject("message") ?: return
        val lm = prior.group.lastMessage ?: return
        if (mo.optLong("id", 0L) != lm.id) return // only the group's LAST message affects the preview
        val deleted = mo.optBoolean("deleted", false)
        // A payload without a type keeps the preview's existing type.
        val type = mo.str("type") ?: lm.type
        val body = mo.str("body")
        val preview = when {
            deleted -> "This message was deleted"
            // A non-blank text body replaces the preview, cut to 80 characters. Other types keep
            // the old preview.
            type == "text" && !body.isNullOrBlank() -> body.take(80)
            else -> lm.preview
        }
        upsert(prior.copy(group = prior.group.copy(lastMessage = lm.copy(preview = preview, deleted = deleted))), false)
    }

    /** The group's last message was deleted. Re-preview from `last_message`, else mark it deleted in place. */
    private fun onGroupMessageDeleted(p: JSONObject) {
        val gid = p.optLong("group_id", 0L)
        if (gid <= 0 || gid in goneGroups) return
        val prior = findRow("g$gid") as? ChatItem.GroupChat ?: return
        val mo = p.optJSONObject("last_message")
        val messageId = p.optLong("message_id", 0L)
        val lm = prior.group.lastMessage
        val next = when {
            // A server-provided last_message replaces the preview. Otherwise the preview is marked
            // deleted only if the ids match, and an unrelated message changes nothing.
            mo != null -> ChatLastMessage.from(mo)
            lm != null && lm.id == messageId -> lm.copy(preview = "This message was deleted", deleted = true)
            else -> return
        }
        upsert(prior.copy(group = prior.group.copy(lastMessage = next)), false)
    }

    private fun onGroupViewer(p: JSONObject) {
        val gid = p.optLong("group_id", 0L)
        if (gid <= 0 || gid in goneGroups) return
        val vo = p.optJSONObject("viewer") ?: return
        val viewer = GroupViewer.from(vo)
        val key = "g$gid"
        val prior = findRow(key) as? ChatItem.GroupChat
        if (prior == null) {
            // A group not in the list only triggers a counters check, plus a delayed reload when
            // the viewer has pinned it.
            scheduleCounters(); if (viewer.pinned) scheduleReload(); return
        }
        // When the viewer is no longer a member, the row is dropped and the totals are reconciled
        // from the server.
        if (!viewer.isMember) { dropRow(key); scheduleCounters(); return }
        val patched = chatsGroupFromViewer(prior, viewer)
        upsert(patched, false)
        // The total moves by the change in the row's unread count that the viewer data caused.
        bumpUnread(patched.unread - prior.unread)
    }

    /** Added to a group - the `chat` row, else one built from `group` + `viewer`. */
    private fun onGroupAdded(p: JSONObject) {
        // A ready-made chat row wins. Otherwise a row is built only when both group and viewer
        // objects are present.
        val item = p.optJSONObject("chat")?.let { ChatItem.from(it) }
            ?: run {
                val go = p.optJSONObject("group")
                val vo = p.optJSONObject("viewer")
                if (go == null || vo == null) return@run null
                val g = GroupInfo.from(go)
                val viewer = GroupViewer.from(vo)
                // A group id of zero or less yields no row.
                if (g.id <= 0) null
                else ChatItem.GroupChat(
                    key = "g${g.id}",
                    id = g.id,
                    title = g.name,
                    avatarUrl = g.avatarUrl,
                    sortAt = g.sortAt,
                    pinned = viewer.pinned,
                    muted = viewer.muted,
                    mutedUntil = viewer.mutedUntil,
                    unread = viewer.unread,
                    group = GroupSummary(
                        id = g.id, name = g.name, avatarUrl = g.avatarUrl, membersCount = g.membersCount,
                        privacy = g.privacy, lastMessage = g.lastMessage, viewerRole = viewer.role, viewerKey = viewer.key,
                    ),
                )
            }
        if (item == null || item.id <= 0) return
        // Taking the id out of goneGroups lets later events for the re-added group apply again.
        goneGroups.remove(item.id)
        upsert(item, true)
        scheduleCounters()
    }

    /**
     * Removed from / deleted group. `reason` is "deleted" or "removed". A repeated event must not
     * toast twice - `goneGroups` is the one-shot gate.
     */
    private fun onGroupRemoved(p: JSONObject) {
        val gid = p.optLong("group_id", 0L)
        if (gid <= 0) return
        val key = "g$gid"
        // A missing reason counts as "removed".
        val reason = p.str("reason") ?: "removed"
        // Name the group in the toast; read it before the row is dropped.
        val name = p.str("name")?.takeIf { it.isNotBlank() }
            ?: (findRow(key)?.title?.takeIf { it.isNotBlank() } ?: "the group")
        // add returns false for a repeat event. The row, typing and notifications are still
        // cleared, but no second toast is shown.
        val newlyGone = goneGroups.add(gid)
        dropRow(key)
        clearTyping(key)
        // Forget the group's notifications.
        NotifTools.forgetGroup(app, gid)
        scheduleCounters()
        if (!newlyGone) return
        // Reasons other than "deleted" and "removed" show no toast.
        when (reason) {
            "deleted" -> _toasts.tryEmit("$name was deleted")
            "removed" -> _toasts.tryEmit("You were removed from $name")
        }
    }

    /** The group's name / avatar / settings changed. */
    private fun onGroupUpdated(p: JSONObject) {
        val g = p.optJSONObject("group")?.let { GroupInfo.from(it) } ?: return
        if (g.id <= 0 || g.id in goneGroups) return
        val key = "g${g.id}"
        val prior = findRow(key) as? ChatItem.GroupChat ?: return
        // A deleted flag drops the row. Unlike onGroupRemoved, the id is not added to goneGroups.
        if (g.deleted) { dropRow(key); scheduleCounters(); return }
        // A blank name keeps the old title for both the row and the group summary.
        val title = g.name.ifBlank { prior.title }
        upsert(prior.copy(
            title = title,
            avatarUrl = g.avatarUrl,
            group = prior.group.copy(name = title, avatarUrl = g.avatarUrl,
                membersCount = if (g.membersCount > 0) g.membersCount else prior.group.membersCount,
                privacy = g.privacy, lastMessage = g.lastMessage ?: prior.group.lastMessage),
        ), false)
    }

    private fun onGroupMembers(p: JSONObject) {
        val gid = p.optLong("group_id", 0L)
        if (gid <= 0 || gid in goneGroups) return
        val prior = findRow("g$gid") as? ChatItem.GroupChat ?: return
        // keep the current count when the payload has none
        val members = p.optInt("members_count", prior.group.membersCount)
        // Only the member count changes on the row.
        upsert(prior.copy(group = prior.group.copy(membersCount = members)), false)
    }

    private fun onGroupTyping(p: JSONObject) {
        val gid = p.optLong("group_id", 0L)
        if (gid <= 0 || gid in goneGroups) return
        val key = "g$gid"
        if (p.optString("state", "") == "start") {
            // The member name is trimmed, and a missing or blank name shows as "Someone".
            val name = p.optJSONObject("member")?.let { MemberRef.from(it) }?.name?.trim().orEmpty()
            setTyping(key, "${name.ifEmpty { "Someone" }} is typing\u2026")
        } else clearTyping(key)
    }
}
