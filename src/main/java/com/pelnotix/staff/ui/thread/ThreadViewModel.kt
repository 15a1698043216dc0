/*
 * Holds one customer conversation as an immutable state value in a MutableStateFlow, changed only
 * through `update` copies, which the screen renders. Loading, paging and jumps fetch server pages
 * and fold them into the held window with the thread list helpers. Sends add a local row with a
 * negative id and a random clientUid, which later server copies replace through merge. Realtime
 * events and reconnects are collected for the model's whole life. A few counters are shared across
 * these paths: temp ids, the scroll sequence, the visible flag and the last read id.
 */
package com.pelnotix.staff.ui.thread

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.data.Api
import com.pelnotix.staff.data.ApiException
import com.pelnotix.staff.data.ChatPrivateException
import com.pelnotix.staff.data.Conversation
import com.pelnotix.staff.data.Customer
import com.pelnotix.staff.data.Media
import com.pelnotix.staff.data.Message
import com.pelnotix.staff.data.QuickReply
import com.pelnotix.staff.data.ReplyRef
import com.pelnotix.staff.data.RtEvent
import com.pelnotix.staff.data.bool
import com.pelnotix.staff.data.conversationMessages
import com.pelnotix.staff.data.deleteMessage
import com.pelnotix.staff.data.editMessage
import com.pelnotix.staff.data.long
import com.pelnotix.staff.data.muteConversation
import com.pelnotix.staff.data.obj
import com.pelnotix.staff.data.pinMessage
import com.pelnotix.staff.data.searchMessages
import com.pelnotix.staff.data.setConversationResolved
import com.pelnotix.staff.data.setStar
import com.pelnotix.staff.data.str
import com.pelnotix.staff.media.FileUtil
import com.pelnotix.staff.media.VoiceRecorder
import com.pelnotix.staff.media.VoiceWaves
import com.pelnotix.staff.push.Notifier
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The direct chat with one customer (route `thread/{id}?msg={msg}`): the newest page, paging both
 * ways and jumps to a message, sending with a retry queue, the message actions, in-chat search and
 * this conversation's realtime events. It is also the [ThreadHost] the composer and bubbles drive.
 */
class ThreadViewModel(application: Application, savedState: SavedStateHandle) :
    AndroidViewModel(application), ThreadHost {
    /**
     * The cast fails with ClassCastException if the application is not App.
     */
    val app = application as App
    /**
     * A missing route id gives 0.
     */
    val conversationId: Long = savedState.get<Long>("id") ?: 0L
    /** The message the chat was opened at; 0 opens at the newest. */
    private val openAt: Long = savedState.get<Long>("msg") ?: 0L

    /**
     * Internal, so that code outside this class in the module can change the state as well.
     */
    internal val _state = MutableStateFlow(ThreadState())
    val state: StateFlow<ThreadState> = _state

    /** One-off texts for the screen's snackbar. */
    val notices = MutableSharedFlow<String>(extraBufferCapacity = 8)

    /**
     * Compose state, so the composer recomposes on each change; only this class writes it.
     */
    override var draft by mutableStateOf("")
        private set

    /**
     * Hidden ids are kept per conversation under the key "c" plus the id.
     */
    private val hidden = ThreadHiddenStore(application, "c$conversationId")
    /**
     * The value is decremented before each use, so temps get -1, -2 and so on. They never reach 0
     * or a positive value, which keeps them apart from server rows in threadNormalize.
     */
    private var tempId = 0L
    /**
     * Each scroll request takes a new number, so asking twice for the same message still gives a
     * different request.
     */
    private var scrollSeq = 0
    /**
     * markReadNow does nothing while this is false.
     */
    private var visible = false
    /** The first successful load has placed the divider and the opening message. */
    private var opened = false
    /**
     * The highest id already sent as read. It goes back to 0 when that request fails, so a later
     * call sends again.
     */
    private var lastRead = 0L
    /**
     * The time of the last typing "start", used to throttle those calls.
     */
    private var lastTypingMs = 0L
    private var queueJob: Job? = null
    private var typingJob: Job? = null
    private var searchJob: Job? = null
    private var highlightJob: Job? = null

    init {
        // Hidden ids are placed before the first load, so rows hidden on this device never show
        // even briefly.
        _state.update { it.copy(hiddenIds = hidden.ids()) }
        load(initial = true)
        // Events and reconnects are collected in viewModelScope, so collection stops when the
        // model is cleared.
        viewModelScope.launch { app.realtime.events.collect(ThreadEventCollector(this@ThreadViewModel)) }
        // The current value is skipped: only a later reconnect reloads and flushes.
        viewModelScope.launch { app.realtime.connected.drop(1).collect(ConnectionCollector(this@ThreadViewModel)) }
    }

    // ── loading ──

    /**
     * Fetches the chat and its newest page, folded into the held window. The first [initial] load
     * that succeeds also places the unread divider and opens at the message the route names; a
     * failed [initial] load shows no snackbar, only the error state.
     */
    fun load(initial: Boolean = false) {
        viewModelScope.launch {
            try {
                val t = app.api.thread(conversationId)
                val c = t.conversation
                // `opened` is set only after the fetch succeeds. A failed initial load therefore
                // leaves it false, and a later retry with initial still places the divider.
                val first = initial && !opened
                opened = true
                _state.update { s ->
                    val held = s.messages.filter { it.id > 0 }
                    // This is the same test threadApplyLatest uses to swap the window, and it
                    // decides where hasMore comes from. For example, held rows 100..120 and a
                    // fresh page 200..250 with more before it give true, so the server's hasMore
                    // is taken. If the pages overlap, the held value is kept, because the held
                    // window still sets how far back the list reaches.
                    val replace = held.isEmpty() || t.messages.isEmpty() ||
                        (t.hasMore && t.messages.minOf { it.id } > held.maxOf { it.id })
                    // A window opened further back (a jump) keeps its place; the newest page waits.
                    val msgs = if (s.hasMoreAfter) s.messages else threadApplyLatest(s.messages, t.messages, t.hasMore)
                    // The divider goes on the oldest of the last `unread` incoming server rows.
                    // For example, with unread = 3 and incoming ids 10, 12, 15 and 18, the last
                    // three are 12, 15 and 18, so the divider is on 12. If fewer incoming rows are
                    // held, all of them are taken; if there are none, the result is null.
                    val firstUnread = if (first && c.unread > 0)
                        msgs.filter { it.id > 0 && !it.isMine }.takeLast(c.unread).firstOrNull()?.id else null
                    s.copy(
                        loading = false, error = null, offline = false, privateText = null, conversation = c,
                        muted = c.muted == true, mutedUntil = c.mutedUntil, quickReplies = t.quickReplies,
                        pinned = t.pinned, messages = msgs,
                        hasMore = if (s.hasMoreAfter || !replace) s.hasMore else t.hasMore,
                        unreadDividerId = firstUnread ?: s.unreadDividerId,
                        unreadDividerCount = if (firstUnread != null) c.unread else s.unreadDividerCount,
                    )
                }
                val divider = _state.value.unreadDividerId
                // A route message beats the divider as the opening position.
                if (first && openAt > 0) jumpTo(openAt)
                else if (first && divider != null) _state.update { it.copy(scrollTo = ThreadScrollRequest(divider, ++scrollSeq)) }
                // Called after the state update, so the newest id it reads comes from the page
                // just folded in.
                markReadNow()
            } catch (e: CancellationException) {
                throw e
            } catch (e: ChatPrivateException) {
                goPrivate(e.message)
            } catch (e: Exception) {
                // An ApiException with status 0 also switches the offline banner on.
                if ((e as? ApiException)?.status == 0) online(false)
                val text = (e as? ApiException)?.message ?: "Could not load this chat."
                // The error page appears only when nothing is held. With messages held, only a
                // non-initial load shows the error as a snackbar.
                _state.update { it.copy(loading = false, error = if (it.messages.isEmpty()) text else null) }
                if (_state.value.messages.isNotEmpty() && !initial) notice(text)
            }
        }
    }

    /**
     * This pages back from the lowest server id, which is the first one because threadNormalize
     * sorts ascending.
     */
    override fun loadOlder() {
        val s = _state.value
        val first = s.messages.firstOrNull { it.id > 0 } ?: return
        if (!s.hasMore || s.loadingOlder) return
        // The flag is set before launching, so a second call made before the request ends returns
        // at the guard above.
        _state.update { it.copy(loadingOlder = true) }
        viewModelScope.launch {
            try {
                val (older, more) = app.api.olderMessages(conversationId, first.id)
                // Overlapping rows are harmless, because normalising drops the repeated ids and
                // sorts again.
                _state.update { it.copy(messages = threadNormalize(older + it.messages), hasMore = more) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                notice((e as? ApiException)?.message ?: "Could not load older messages.")
            } finally {
                _state.update { it.copy(loadingOlder = false) }
            }
        }
    }

    /**
     * This mirrors loadOlder from the highest server id. The read mark is moved afterwards because
     * reaching the end clears hasMoreAfter, which markReadNow requires.
     */
    override fun loadNewer() {
        val s = _state.value
        val last = s.messages.lastOrNull { it.id > 0 } ?: return
        if (!s.hasMoreAfter || s.loadingNewer) return
        _state.update { it.copy(loadingNewer = true) }
        viewModelScope.launch {
            try {
                val p = app.api.conversationMessages(conversationId, after = last.id)
                _state.update { it.copy(messages = threadNormalize(it.messages + p.messages), hasMoreAfter = p.hasMoreAfter) }
                markReadNow()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                notice((e as? ApiException)?.message ?: "Could not load newer messages.")
            } finally {
                _state.update { it.copy(loadingNewer = false) }
            }
        }
    }

    /** Back to the newest messages, reloading them when a jump left the window further back. */
    override fun jumpToLatest() {
        if (!_state.value.hasMoreAfter) {
            // The window is already at the newest page, so this only scrolls to the last row,
            // which may be a temp, and clears the unseen count. With an empty list no scroll
            // request is made.
            _state.update { s -> s.copy(newWhileAway = 0, scrollTo = s.messages.lastOrNull()?.let { ThreadScrollRequest(it.id, ++scrollSeq) }) }
            return
        }
        act("Could not load the newest messages.") {
            val t = app.api.thread(conversationId)
            _state.update { s ->
                val msgs = threadNormalize(t.messages + s.messages.filter { it.id < 0 })
                s.copy(messages = msgs, hasMore = t.hasMore, hasMoreAfter = false, newWhileAway = 0,
                    scrollTo = msgs.lastOrNull()?.let { ThreadScrollRequest(it.id, ++scrollSeq) })
            }
            markReadNow()
        }
    }

    /** Shows [messageId], loading the page around it when it is not held. */
    override fun jumpTo(messageId: Long) {
        // Temp ids and 0 are ignored.
        if (messageId <= 0) return
        if (_state.value.messages.any { it.id == messageId }) return focus(messageId)
        act("Could not open that message.") {
            val p = app.api.conversationMessages(conversationId, around = messageId)
            // A page that no longer holds the id leaves the current window unchanged.
            if (p.messages.none { it.id == messageId }) return@act notice("That message is no longer available.")
            _state.update { s ->
                s.copy(messages = threadNormalize(p.messages + s.messages.filter { it.id < 0 }),
                    hasMore = p.hasMore, hasMoreAfter = p.hasMoreAfter, newWhileAway = 0)
            }
            focus(messageId)
        }
    }

    /**
     * The highlight clears after 1800 ms, and only if it still points to this id. The earlier
     * timer is cancelled so that focusing the same id again, say at 1000 ms, does not clear it at
     * 1800 ms.
     */
    private fun focus(id: Long) {
        _state.update { it.copy(highlightId = id, scrollTo = ThreadScrollRequest(id, ++scrollSeq)) }
        highlightJob?.cancel()
        highlightJob = viewModelScope.launch {
            delay(1800)
            _state.update { if (it.highlightId == id) it.copy(highlightId = null) else it }
        }
    }

    /**
     * Only the matching row from the surrounding page is merged. Nothing changes if the server no
     * longer returns it.
     */
    override fun refreshMessage(messageId: Long) {
        act("Could not refresh the message.") {
            app.api.conversationMessages(conversationId, around = messageId).messages
                .firstOrNull { it.id == messageId }?.let { merge(it) }
        }
    }

    override fun onScreenVisible(visible: Boolean) {
        this.visible = visible
        // The open conversation is cleared only if it still points here, so a chat that became
        // visible in the meantime is not overwritten.
        if (visible) app.openConversationId = conversationId
        else if (app.openConversationId == conversationId) app.openConversationId = 0
        if (visible) markReadNow()
    }

    /** Moves the read mark to the newest message while the chat is on screen. */
    private fun markReadNow() {
        // The read mark is sent only when the screen is visible, the window reaches the newest
        // page, and the newest server id is above the last one sent.
        val s = _state.value
        val last = s.messages.lastOrNull { it.id > 0 }?.id ?: return
        if (!visible || s.hasMoreAfter || last <= lastRead) return
        // This is set before the request, so calls made while it runs do not send the same id
        // again.
        lastRead = last
        viewModelScope.launch {
            try {
                app.api.markRead(conversationId, last)
                Notifier.cancelConversation(app, conversationId)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // A failure resets the mark to 0, so the next call sends again whatever the newest
                // id is.
                lastRead = 0
            }
        }
    }

    // ── sending ──

    override fun onDraftChanged(text: String) {
        draft = text
        // The customer sees "typing" for a few seconds; it is sent again at most every 4 s.
        val now = System.currentTimeMillis()
        // For example, keystrokes at 0, 2000 and 4500 ms send "start" at 0 and at 4500 only. Blank
        // text sends nothing, and failures are ignored.
        if (text.isNotBlank() && now - lastTypingMs > 4000) {
            lastTypingMs = now
            viewModelScope.launch { runCatching { app.api.typing(conversationId, "start") } }
        }
    }

    override fun fillDraft(text: String) { draft = text }

    override fun sendText(text: String) {
        val body = text.trim()
        if (body.isEmpty()) return
        val editing = _state.value.editing
        draft = ""
        // While editing, no new row is made. The edit request goes out only if the trimmed text
        // differs from the original body, and the edited copy from the server is merged in by id.
        if (editing != null) {
            _state.update { it.copy(editing = null) }
            if (body != editing.body) act("Could not edit the message.") { merge(app.api.editMessage(conversationId, editing.id, body)) }
            return
        }
        send(newLocal("text", body))
    }

    override fun sendImage(uri: Uri, caption: String) {
        viewModelScope.launch {
            // The photo is read off the main thread, and a null result only shows a notice. A
            // blank caption becomes a null body.
            val p = withContext(Dispatchers.IO) { prepareImage(uri) }
                ?: return@launch notice("Could not read this photo.")
            send(newLocal("image", caption.trim().ifEmpty { null }, p.file.path,
                Media("", "image/jpeg", p.file.length(), null, null, null)))
        }
    }

    override fun sendFile(uri: Uri, caption: String) {
        viewModelScope.launch {
            // A missing file shows the helper's own error text when it gives one.
            val r = withContext(Dispatchers.IO) { prepareFile(uri, app.store.settings) }
            val f = r.file ?: return@launch notice(r.error ?: "Could not read this file.")
            send(newLocal("file", caption.trim().ifEmpty { null }, f.path,
                Media("", r.mime, f.length(), null, null, null, r.name, FileUtil.extOf(r.name)), r.name))
        }
    }

    override fun sendVoice(rec: VoiceRecorder.Result, levels: List<Float>) {
        // The waveform is stored under the new row's clientUid, which newLocal always sets, before
        // the row is sent.
        val local = newLocal("voice", null, rec.file.path, Media("", "audio/mp4", rec.file.length(), rec.durationMs, null, null))
        VoiceWaves.put(local.clientUid!!, levels)
        send(local)
    }

    /** A local row with a temp (negative) id, quoting the message being replied to. */
    private fun newLocal(type: String, body: String?, path: String? = null, media: Media? = null, fileName: String? = null): Message {
        // The reply is copied into the row as a ReplyRef when the row is made; send clears replyTo
        // afterwards.
        val r = _state.value.replyTo
        val me = app.store.user
        return Message(
            id = --tempId, conversationId = conversationId, clientUid = UUID.randomUUID().toString(),
            senderType = "staff", senderId = me?.id, senderName = me?.name ?: "", type = type, body = body,
            media = media, replyTo = r?.let { ReplyRef(it.id, it.type, threadMessagePreview(it), it.senderName) },
            reactions = emptyList(), status = "sending", isWelcome = false, isAuto = false,
            createdAt = Instant.now().toString(), localPath = path, localFileName = fileName,
        )
    }

    private fun send(local: Message) {
        // When the window stops short of the newest page, the reload is started first. The temp
        // merged just after survives it, because jumpToLatest keeps rows with id < 0.
        if (_state.value.hasMoreAfter) jumpToLatest()
        _state.update { it.copy(messages = threadMerge(it.messages, local), replyTo = null) }
        viewModelScope.launch { dispatch(local, local.clientUid!!) }
    }

    override fun retry(m: Message) {
        // Rows without a clientUid cannot be retried.
        val uid = m.clientUid ?: return
        _state.update { it.copy(messages = threadLocalStatus(it.messages, uid, "sending")) }
        viewModelScope.launch { dispatch(m, uid) }
    }

    /** Sends every queued row again, oldest first. */
    fun flushQueue() {
        // This is a snapshot taken at the call. The rows are sent one at a time, each awaited
        // before the next, in list order, where temps keep the order they were added.
        val queued = _state.value.messages.filter { threadIsQueued(it) }
        if (queued.isEmpty()) return
        viewModelScope.launch {
            for (m in queued) {
                val uid = m.clientUid ?: continue
                _state.update { it.copy(messages = threadLocalStatus(it.messages, uid, "sending")) }
                dispatch(m, uid)
            }
        }
    }

    /** A queued row waits [RETRY_MS], then the queue is sent again. */
    internal fun scheduleQueue() {
        // At most one pending timer exists; further calls while it waits do nothing.
        if (queueJob?.isActive == true) return
        queueJob = viewModelScope.launch { delay(RETRY_MS); flushQueue() }
    }

    internal fun merge(m: Message) = _state.update { it.copy(messages = threadMerge(it.messages, m)) }

    /**
     * The same state object is returned when the flag already matches.
     */
    internal fun online(on: Boolean) = _state.update { if (it.offline == !on) it else it.copy(offline = !on) }

    /** The server refused this chat as private: the screen shows [text] instead of the thread. */
    internal fun goPrivate(text: String?) =
        _state.update { it.copy(loading = false, privateText = text ?: Api.CHAT_PRIVATE_TEXT) }

    /**
     * tryEmit never suspends, so a notice that finds no room is lost.
     */
    override fun notice(text: String) { notices.tryEmit(text) }

    // ── composer extras ──

    override fun cancelEdit() {
        _state.update { it.copy(editing = null) }
        draft = ""
    }

    override fun refreshQuickReplies() = act("Could not load quick replies.") {
        val list = app.api.quickReplies()
        _state.update { it.copy(quickReplies = list) }
    }

    override fun addQuickReply(text: String) {
        if (text.isBlank()) return
        act("Could not save the quick reply.") {
            val q = app.api.addQuickReply(text.trim())
            _state.update { it.copy(quickReplies = it.quickReplies + q) }
        }
    }

    override fun deleteQuickReply(q: QuickReply) = act("Could not delete the quick reply.") {
        app.api.deleteQuickReply(q.id)
        _state.update { s -> s.copy(quickReplies = s.quickReplies.filterNot { it.id == q.id }) }
    }

    // ── message actions ──

    /** Server rows that are not deleted get the actions; editing is for my own text within 15 minutes. */
    override fun menuCaps(m: Message): ThreadMenuCaps {
        // "Live" means a server row that is neither deleted nor a system message. Copy also works
        // on unsent rows, and delete-for-me works on every row except system ones.
        val live = m.id > 0 && !m.deleted && !m.isSystem
        return ThreadMenuCaps(
            reply = live, react = live, copy = !m.deleted && !m.body.isNullOrBlank(), forward = live,
            star = live, pin = live, edit = live && m.isMine && m.type == "text" && threadWithinMinutes(m, 15),
            deleteEveryone = live && m.isMine, deleteForMe = !m.isSystem,
        )
    }

    /** Tapping my own reaction again clears it. */
    override fun react(m: Message, emoji: String?) {
        val target = if (emoji != null && m.reactions.any { it.mine && it.emoji == emoji }) null else emoji
        replace(m.id) { it.copy(reactions = threadReactionsAfter(it.reactions, target)) }
        act("Could not react.", onFail = { replace(m.id) { it.copy(reactions = m.reactions) } }) {
            merge(app.api.react(m.id, target))
        }
    }

    override fun setReplyTo(m: Message?) = _state.update { it.copy(replyTo = m) }

    override fun startEdit(m: Message) {
        _state.update { it.copy(editing = m, replyTo = null) }
        draft = m.body ?: ""
    }

    /** Hides the message on this phone; an unsent row is simply dropped. */
    override fun deleteForMe(m: Message) {
        // Unsent rows are removed from the list; server rows are added to the hidden set stored on
        // this device.
        if (m.id < 0) return _state.update { s -> s.copy(messages = s.messages.filterNot { it.id == m.id }) }
        val ids = hidden.hide(m.id)
        _state.update { it.copy(hiddenIds = ids) }
    }

    override fun deleteForEveryone(m: Message) = act("Could not delete the message.") {
        val d = app.api.deleteMessage(conversationId, m.id)
        applyDeleted(m.id, d.deletedBy)
    }

    private fun applyDeleted(id: Long, by: String?) = _state.update { s ->
        s.copy(messages = threadQuotesDeleted(s.messages.map { if (it.id == id) threadTombstone(it, by) else it }, id),
            pinned = s.pinned.filterNot { it.messageId == id })
    }

    override fun setStarred(m: Message, starred: Boolean) = act("Could not update the star.") {
        val v = app.api.setStar("direct", m.id, starred)
        // The star value the server returns is stored, not the requested one.
        replace(m.id) { it.copy(starred = v) }
    }

    override fun setMessagePinned(m: Message, pinned: Boolean) = act("Could not update the pin.") {
        val pins = app.api.pinMessage(conversationId, m.id, pinned)
        // The pin list comes from the server, while the row's own flag is set to the requested
        // value.
        _state.update { s -> s.copy(pinned = pins, messages = s.messages.map { if (it.id == m.id) it.copy(pinned = pinned) else it }) }
    }

    private fun replace(id: Long, f: (Message) -> Message) =
        _state.update { s -> s.copy(messages = s.messages.map { if (it.id == id) f(it) else it }) }

    // ── chat actions (header menu) ──

    fun setResolved(resolved: Boolean) = act("Could not change the chat status.") {
        val c = app.api.setConversationResolved(conversationId, resolved)
        _state.update { it.copy(conversation = c) }
        notice(if (resolved) "Marked as resolved" else "Chat reopened")
    }

    fun setPinned(pinned: Boolean) = act("Could not pin the chat.") {
        val c = app.api.pinConversation(conversationId, pinned)
        _state.update { it.copy(conversation = c) }
    }

    /** [mode] is one of the mute sheet's codes: "8h", "1w", "always" or "off". */
    fun mute(mode: String) = act("Could not change notifications.") {
        val c = app.api.muteConversation(conversationId, mode)
        // When the server gives no muted value, any mode other than "off" counts as muted.
        _state.update { it.copy(muted = c.muted ?: (mode != "off"), mutedUntil = c.mutedUntil) }
    }

    /** The customer sheet or the labels dialog saved the customer. */
    fun setCustomer(c: Customer) = _state.update { s -> s.copy(conversation = s.conversation?.copy(customer = c)) }

    // ── in-chat search ──

    fun openSearch() = _state.update { it.copy(searchOpen = true) }

    fun closeSearch() {
        searchJob?.cancel()
        // Cancelling stops a pending search from writing results after the panel closed.
        _state.update { it.copy(searchOpen = false, searchQuery = "", searching = false, searchDone = false, searchResults = emptyList(), searchError = null) }
    }

    /** Searches 350 ms after typing stops; a blank query clears the results. */
    fun setSearchQuery(q: String) {
        _state.update { it.copy(searchQuery = q) }
        searchJob?.cancel()
        // Each call cancels the previous job, so only the last query within 350 ms is searched.
        if (q.isBlank()) return _state.update { it.copy(searching = false, searchDone = false, searchResults = emptyList(), searchError = null) }
        searchJob = viewModelScope.launch {
            delay(350)
            _state.update { it.copy(searching = true, searchError = null) }
            try {
                val hits = app.api.searchMessages(conversationId, q)
                _state.update { it.copy(searching = false, searchDone = true, searchResults = hits) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(searching = false, searchDone = true, searchError = (e as? ApiException)?.message ?: "Could not search this chat.") }
            }
        }
    }

    fun pickSearchResult(m: Message) {
        // Search closes first, so the jump shows in the message list.
        closeSearch()
        jumpTo(m.id)
    }

    // ── realtime ──

    /** Applies one realtime event that concerns this conversation. */
    fun onEvent(e: RtEvent) {
        val p = e.payload
        // A missing conversation id in the payload simply does not match here.
        val mine = p.long("conversation_id") == conversationId
        when (e.type) {
            "message.created", "message.updated" -> {
                // Message events are checked against the message's own conversation id rather than
                // the payload's.
                val m = p.obj("message")?.let { Message.from(it) } ?: return
                if (m.conversationId != conversationId) return
                p.obj("conversation")?.let { c -> _state.update { it.copy(conversation = Conversation.from(c)) } }
                // Matching by clientUid catches the server copy of my own unsent row, which has a
                // new id.
                val held = _state.value.messages.any { it.id == m.id || (m.clientUid != null && it.clientUid == m.clientUid) }
                if (e.type == "message.updated" && !held) return
                // Reading further back: count it for the "new messages" button instead.
                if (!held && _state.value.hasMoreAfter) return _state.update { it.copy(newWhileAway = it.newWhileAway + 1) }
                merge(m)
                // A message from the customer ends the typing indicator.
                if (!m.isMine) setTyping(false)
                // Each new event row that is merged moves the read mark while the chat is on
                // screen.
                markReadNow()
            }
            "message.deleted" -> if (mine) applyDeleted(p.long("message_id"), null)
            "conversation.updated" -> p.obj("conversation")?.let { Conversation.from(it) }?.takeIf { it.id == conversationId }?.let { c ->
                _state.update { it.copy(conversation = c, muted = c.muted ?: it.muted, mutedUntil = if (c.muted != null) c.mutedUntil else it.mutedUntil) }
            }
            "conversation.viewer" -> if (mine) _state.update { it.copy(muted = p.bool("muted"), mutedUntil = p.str("muted_until")) }
            "typing" -> if (mine && p.str("who") == "customer") setTyping(p.str("state") == "start")
            "messages.read" -> if (mine) load()
            "stars.changed" -> if (p.str("kind") == "direct") replace(p.long("message_id")) { it.copy(starred = p.bool("starred")) }
        }
    }

    /** "Typing…" clears itself after 6 s without a new start. */
    private fun setTyping(on: Boolean) {
        // Each call cancels the previous timer, so a repeated "start" restarts the 6 s window.
        typingJob?.cancel()
        _state.update { it.copy(customerTyping = on) }
        if (on) typingJob = viewModelScope.launch { delay(6000); _state.update { it.copy(customerTyping = false) } }
    }

    /** Runs [block]; a failure shows the server's text or [failText] and runs [onFail]. */
    private fun act(failText: String, onFail: () -> Unit = {}, block: suspend () -> Unit) {
        // A private-chat failure switches the screen to the private card without running onFail or
        // showing a notice.
        viewModelScope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: ChatPrivateException) {
                goPrivate(e.message)
            } catch (e: Exception) {
                onFail()
                notice((e as? ApiException)?.message ?: failText)
            }
        }
    }

    override fun onCleared() {
        // As in onScreenVisible, another conversation set as open meanwhile is left alone.
        if (app.openConversationId == conversationId) app.openConversationId = 0
    }

    private companion object {
        /**
         * The delay in milliseconds before queued rows are sent again.
         */
        const val RETRY_MS = 5000L
    }
}
