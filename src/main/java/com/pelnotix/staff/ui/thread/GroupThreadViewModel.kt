/*
 * Keeps one group chat's state in a MutableStateFlow and changes it only through _state.update
 * copies. Page loads, sends, realtime events and search all write that one value. Messages form
 * one window: positive ids come from the server, and negative ids are local rows still being sent.
 * hasMore and hasMoreAfter say whether older or newer pages lie beyond that window. A send adds a
 * local row, then dispatch merges the server's copy or marks the row queued or failed; queued rows
 * are retried after RETRY_MS. Read marks go out only after onScreenVisible(true).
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
import com.pelnotix.staff.data.GroupInfo
import com.pelnotix.staff.data.GroupViewer
import com.pelnotix.staff.data.Media
import com.pelnotix.staff.data.MemberRef
import com.pelnotix.staff.data.Message
import com.pelnotix.staff.data.QuickReply
import com.pelnotix.staff.data.ReplyRef
import com.pelnotix.staff.data.RtEvent
import com.pelnotix.staff.data.arr
import com.pelnotix.staff.data.bool
import com.pelnotix.staff.data.deleteGroupMessage
import com.pelnotix.staff.data.editGroupMessage
import com.pelnotix.staff.data.groupMembers
import com.pelnotix.staff.data.groupMessages
import com.pelnotix.staff.data.groupThread
import com.pelnotix.staff.data.groupTyping
import com.pelnotix.staff.data.int
import com.pelnotix.staff.data.long
import com.pelnotix.staff.data.mapObjects
import com.pelnotix.staff.data.markGroupRead
import com.pelnotix.staff.data.muteGroup
import com.pelnotix.staff.data.obj
import com.pelnotix.staff.data.pinGroupMessage
import com.pelnotix.staff.data.reactGroup
import com.pelnotix.staff.data.reportGroup
import com.pelnotix.staff.data.searchGroup
import com.pelnotix.staff.data.sendGroupMedia
import com.pelnotix.staff.data.sendGroupText
import com.pelnotix.staff.data.setStar
import com.pelnotix.staff.data.str
import com.pelnotix.staff.media.FileUtil
import com.pelnotix.staff.media.Sounds
import com.pelnotix.staff.media.VoiceRecorder
import com.pelnotix.staff.media.VoiceWaves
import com.pelnotix.staff.push.Notifier
import com.pelnotix.staff.ui.groupchat.groupInfoMerge
import java.io.File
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
 * A group chat (route `group/{id}?msg={msg}`): the newest page, paging both ways and jumps to a
 * message, sending text with @mentions, photos, documents and voice with a retry queue, the message
 * actions the viewer's caps allow, in-group search, typing, and the group's realtime events. It is
 * the [ThreadHost] the shared composer and bubbles drive.
 */
class GroupThreadViewModel(application: Application, savedState: SavedStateHandle) :
    AndroidViewModel(application), ThreadHost {
    /**
     * The Application must be this app's App class; the cast throws otherwise.
     */
    val app = application as App
    /**
     * A route without an id gives 0, and load then returns at once.
     */
    val groupId: Long = savedState.get<Long>("id") ?: 0L
    /** The message the group was opened at; 0 opens at the newest. */
    private val openAt: Long = savedState.get<Long>("msg") ?: 0L

    /**
     * Writes go through _state.update, so concurrent coroutines each apply their change to the
     * latest value instead of overwriting one another.
     */
    internal val _state = MutableStateFlow(GroupThreadState())
    val state: StateFlow<GroupThreadState> = _state

    /** One-off texts for the screen's snackbar. */
    val notices = MutableSharedFlow<String>(extraBufferCapacity = 8)

    /**
     * Compose state, so the composer recomposes on change. Only onDraftChanged, fillDraft,
     * pickMention, sendText, startEdit and cancelEdit set it.
     */
    override var draft by mutableStateOf("")
        private set

    /**
     * Per-group store of ids hidden on this phone, so delete-for-me survives reopening the chat.
     */
    private val hidden = ThreadHiddenStore(application, "g$groupId")
    /** Members picked from the mention list; their keys go with the text while "@name" stays in it. */
    private val picked = LinkedHashMap<String, MemberRef>()
    /** The members the mention list offers, fetched on the first "@". */
    private var roster: List<MemberRef>? = null
    /**
     * Decremented before use, so local rows get -1, -2, … and never clash with server ids, which
     * the id > 0 checks rely on.
     */
    private var tempId = 0L
    /**
     * Incremented with every scroll request, so asking twice for the same message id still makes a
     * new request.
     */
    private var scrollSeq = 0
    private var visible = false
    /**
     * Newest id already sent as read. It is set before the call, to skip repeats while one is in
     * flight, and reset to 0 when the call fails.
     */
    private var lastRead = 0L
    /**
     * Time of the last typing "start" sent, for the 4 s throttle in onDraftChanged.
     */
    private var lastTypingMs = 0L
    /**
     * Holds the pending delayed flush so scheduleQueue starts at most one at a time.
     */
    private var queueJob: Job? = null
    private var searchJob: Job? = null
    private var highlightJob: Job? = null
    /**
     * One clear-typing timer per member key; a new start cancels and replaces the old timer.
     */
    private val typingJobs = HashMap<String, Job>()

    /**
     * Empty until the first load sets the viewer, so calls made before it send an empty key.
     */
    private val myKey: String get() = _state.value.viewer?.key.orEmpty()

    init {
        // Hidden ids are set before the first load, so the first rows drawn already leave them
        // out.
        _state.update { it.copy(hiddenIds = hidden.ids()) }
        load(reset = true, initial = true)
        viewModelScope.launch { app.realtime.events.collect(EventCollector(this@GroupThreadViewModel)) }
        // The current value is skipped: only a later reconnect reloads and flushes.
        viewModelScope.launch { app.realtime.connected.drop(1).collect(LoadOnTrueCollector(this@GroupThreadViewModel)) }
    }

    // ── loading ──

    /**
     * Fetches the group and its newest page. [reset] replaces the held window with it (local rows
     * stay); [initial] also places the unread divider and opens at the message the route names.
     */
    fun load(reset: Boolean = false, initial: Boolean = false) {
        // Once the group is gone, no load runs again.
        if (groupId <= 0 || _state.value.gone != null) return
        viewModelScope.launch {
            try {
                val t = app.api.groupThread(groupId)
                val v = t.viewer
                _state.update { s ->
                    val msgs = if (s.hasMoreAfter && !reset) s.messages
                        else threadApplyLatest(s.messages, t.messages, t.hasMore)
                    // The divider is placed only on the first load, only if none is set and only
                    // when there is unread. Example: lastReadMessageId 40, unread 3, held ids
                    // 38–45 gives the first id above 40 that is neither mine nor system.
                    val firstUnread = if (initial && s.unreadDividerId == null && v.unread > 0)
                        msgs.filter { it.id > v.lastReadMessageId && !it.isMine && !it.isSystem }.firstOrNull()?.id else null
                    s.copy(
                        loading = false, error = null, offline = false,
                        privateText = if (t.hidden) Api.CHAT_PRIVATE_TEXT else null,
                        group = groupInfoMerge(s.group, t.group), viewer = v, pinned = t.pinned,
                        membersPreview = t.membersPreview, quickReplies = t.quickReplies, messages = msgs,
                        hasMore = if (s.hasMoreAfter && !reset) s.hasMore else t.hasMore,
                        hasMoreAfter = if (reset) false else s.hasMoreAfter,
                        unreadDividerId = firstUnread ?: s.unreadDividerId,
                        unreadDividerCount = if (firstUnread != null) v.unread else s.unreadDividerCount,
                    )
                }
                val divider = _state.value.unreadDividerId
                // A message named by the route wins over the unread divider for the first scroll.
                if (initial && openAt > 0) jumpTo(openAt)
                else if (initial && divider != null) _state.update { it.copy(scrollTo = ThreadScrollRequest(divider, ++scrollSeq)) }
                // The newest page may hold unread messages, so the read mark moves as soon as the
                // load succeeds, if the screen is visible.
                markReadNow()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // 404 means the group cannot be reached, and the screen switches to the gone
                // state. Status 0 means no connection, and sets the offline banner.
                if ((e as? ApiException)?.status == 404) return@launch gone("not_found", null)
                if ((e as? ApiException)?.status == 0) online(false)
                val text = (e as? ApiException)?.message ?: "Could not load this group."
                // The full-screen error shows only with no messages held; with messages, a later
                // load shows the text as a notice instead.
                _state.update { it.copy(loading = false, error = if (it.messages.isEmpty()) text else null) }
                if (_state.value.messages.isNotEmpty() && !initial) notice(text)
            }
        }
    }

    override fun loadOlder() {
        val s = _state.value
        // The cursor is the oldest server message; local rows are skipped, and with no server
        // message nothing loads.
        val first = s.messages.firstOrNull { it.id > 0 } ?: return
        // The loadingOlder flag stops a second fetch while the list keeps asking during a scroll.
        if (!s.hasMore || s.loadingOlder) return
        _state.update { it.copy(loadingOlder = true) }
        viewModelScope.launch {
            try {
                val p = app.api.groupMessages(groupId, myKey, before = first.id)
                // Older messages go in front; hasMore comes from the new page.
                _state.update { it.copy(messages = threadNormalize(mine(p.messages) + it.messages), hasMore = p.hasMore) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                notice((e as? ApiException)?.message ?: "Could not load older messages.")
            } finally {
                // The flag is cleared even on failure or cancellation, so paging can be tried
                // again.
                _state.update { it.copy(loadingOlder = false) }
            }
        }
    }

    override fun loadNewer() {
        val s = _state.value
        // The cursor is the newest server message, with the same guards as loadOlder using
        // hasMoreAfter.
        val last = s.messages.lastOrNull { it.id > 0 } ?: return
        if (!s.hasMoreAfter || s.loadingNewer) return
        _state.update { it.copy(loadingNewer = true) }
        viewModelScope.launch {
            try {
                val p = app.api.groupMessages(groupId, myKey, after = last.id)
                _state.update { it.copy(messages = threadNormalize(it.messages + mine(p.messages)), hasMoreAfter = p.hasMoreAfter) }
                // The window may now reach the newest message, which markReadNow needs before it
                // sends.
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
        // Already at the newest, it only resets the counter and scrolls to the last held row.
        if (!_state.value.hasMoreAfter) {
            _state.update { s -> s.copy(newWhileAway = 0, scrollTo = s.messages.lastOrNull()?.let { ThreadScrollRequest(it.id, ++scrollSeq) }) }
            return
        }
        act("Could not load the newest messages.") {
            val t = app.api.groupThread(groupId)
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
        // Ids of 0 or below (local rows) cannot be fetched from the server, so they are ignored.
        if (messageId <= 0) return
        // A held message is only scrolled to and highlighted, with no fetch.
        if (_state.value.messages.any { it.id == messageId }) return focus(messageId)
        act("Could not open that message.") {
            val p = app.api.groupMessages(groupId, myKey, around = messageId)
            // A page that lacks the id (for example a deleted message) leaves the window as it
            // was.
            if (p.messages.none { it.id == messageId }) return@act notice("That message is no longer available.")
            // The page around the message replaces the window, keeping local rows, and both paging
            // flags come from that page.
            _state.update { s ->
                s.copy(messages = threadNormalize(mine(p.messages) + s.messages.filter { it.id < 0 }),
                    hasMore = p.hasMore, hasMoreAfter = p.hasMoreAfter, newWhileAway = 0)
            }
            focus(messageId)
        }
    }

    private fun focus(id: Long) {
        // The highlight is cleared 1.8 s later, but only if it still shows this id. Cancelling the
        // previous job keeps an older timer from clearing a newer highlight early.
        _state.update { it.copy(highlightId = id, scrollTo = ThreadScrollRequest(id, ++scrollSeq)) }
        highlightJob?.cancel()
        highlightJob = viewModelScope.launch {
            delay(1800)
            _state.update { if (it.highlightId == id) it.copy(highlightId = null) else it }
        }
    }

    override fun refreshMessage(messageId: Long) {
        act("Could not refresh the message.") {
            // Fetches the page around the id but merges only that one message, leaving the rest of
            // the window unchanged.
            mine(app.api.groupMessages(groupId, myKey, around = messageId).messages)
                .firstOrNull { it.id == messageId }?.let { merge(it) }
        }
    }

    override fun onScreenVisible(visible: Boolean) {
        // Stored for markReadNow, which sends nothing while false.
        this.visible = visible
        if (visible) markReadNow()
    }

    /** Moves the read mark to the newest message while the group is on screen. */
    private fun markReadNow() {
        val s = _state.value
        val last = s.messages.lastOrNull { it.id > 0 }?.id ?: return
        // Sends only if visible, at the newest page, a member, and past the last mark. Example:
        // lastRead 50 with newest 50 sends nothing; newest 52 sends 52.
        if (!visible || s.hasMoreAfter || s.viewer?.isMember != true || last <= lastRead) return
        lastRead = last
        viewModelScope.launch {
            try {
                val v = app.api.markGroupRead(groupId, last)
                // The viewer is replaced only when the answer carries a group id; on success this
                // group's notifications are cleared.
                if (v.groupId > 0) _state.update { it.copy(viewer = v) }
                Notifier.cancelGroup(app, groupId)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // After a failure the next call sends the mark again, even for the same id.
                lastRead = 0
            }
        }
    }

    /** Messages marked mine also when sent under the viewer's previous key. */
    private fun mine(list: List<Message>): List<Message> {
        // Each fetched list goes through this before entering state, so rows sent under the
        // viewer's previous key also count as mine.
        val prev = _state.value.viewer?.prevKey
        return list.map { it.withPrevKey(prev) }
    }

    // ── sending ──

    override fun onDraftChanged(text: String) {
        draft = text
        // Picked members whose "@name" has been edited out of the draft are dropped, so their keys
        // are not sent.
        picked.keys.retainAll { k -> picked[k]?.let { text.contains("@" + threadCleanName(it.name)) } == true }
        // Members see "typing" for a few seconds; it is sent again at most every 4 s.
        val now = System.currentTimeMillis()
        // Example: keystrokes at 0 s, 2 s and 5 s send "start" at 0 s and 5 s. Failures are
        // swallowed because typing is best effort.
        if (text.isNotBlank() && now - lastTypingMs > 4000) {
            lastTypingMs = now
            viewModelScope.launch { runCatching { app.api.groupTyping(groupId, "start") } }
        }
        updateMentions(text)
    }

    /** Offers the members whose names match the "@…" being typed at the end of the draft. */
    private fun updateMentions(text: String) {
        val tail = GROUP_THREAD_MENTION_TAIL.find(text)
        // No "@…" at the end clears the candidates, skipping the update when they are already
        // empty.
        if (tail == null) return _state.update { if (it.mentionCandidates.isEmpty()) it else it.copy(mentionCandidates = emptyList()) }
        // Example: draft "hi @an" matches " @an", so the query is "an".
        val q = tail.value.substringAfter('@').lowercase()
        val list = roster
        if (list == null) {
            // An empty list marks the fetch as started, so later keystrokes do not fetch again and
            // match against membersPreview alone meanwhile.
            roster = emptyList()
            viewModelScope.launch {
                roster = try {
                    // Viewers who may see members get the full list; others get only the preview
                    // members.
                    if (_state.value.viewer?.can?.seeMembers == true) app.api.groupMembers(groupId).members
                    else _state.value.membersPreview
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    // Setting null again lets the next "@" retry the fetch.
                    roster = null
                    return@launch
                }
                // Runs again with the current draft, not the text that started the fetch, since
                // typing may have moved on.
                updateMentions(draft)
            }
            return
        }
        val me = myKey
        // Roster and preview are merged without duplicate keys. Anonymous, inactive and own
        // entries are left out, names match case-insensitively, and at most 6 are offered.
        val found = (list + _state.value.membersPreview).distinctBy { it.key }
            .filter { !it.anonymous && it.active && it.key != me && threadCleanName(it.name).lowercase().contains(q) }
            .take(6)
        _state.update { it.copy(mentionCandidates = found) }
    }

    /** Puts "@name " in place of the "@…" being typed and remembers who was mentioned. */
    fun pickMention(m: MemberRef) {
        val tail = GROUP_THREAD_MENTION_TAIL.find(draft) ?: return
        // The match may start with the whitespace before "@", so the '@' is looked up from there.
        // Example: "hi @an" becomes "hi @Name ".
        val at = draft.indexOf('@', tail.range.first)
        picked[m.key] = m
        draft = draft.substring(0, at) + "@" + threadCleanName(m.name) + " "
        _state.update { it.copy(mentionCandidates = emptyList()) }
    }

    override fun fillDraft(text: String) { draft = text }

    override fun sendText(text: String) {
        val body = text.trim()
        if (body.isEmpty()) return
        // The editing message is read before state changes, and editing is cleared before the
        // request goes out.
        val editing = _state.value.editing
        draft = ""
        _state.update { it.copy(mentionCandidates = emptyList()) }
        if (editing != null) {
            _state.update { it.copy(editing = null) }
            // An unchanged body sends nothing. Edits carry no mention keys.
            if (body != editing.body) act("Could not edit the message.") {
                merge(app.api.editGroupMessage(groupId, editing.id, body, myKey).withPrevKey(_state.value.viewer?.prevKey))
            }
            return
        }
        // Only members whose "@name" is still in the body are sent as mentions; the picks are then
        // cleared for the next message.
        val keys = picked.values.filter { body.contains("@" + threadCleanName(it.name)) }.map { it.key }
        picked.clear()
        send(newLocal("text", body).copy(mentions = keys))
    }

    override fun sendImage(uri: Uri, caption: String) {
        viewModelScope.launch {
            // The photo is read and prepared off the main thread; a null result stops the send
            // with a notice.
            val p = withContext(Dispatchers.IO) { PrepareImageTask(this@GroupThreadViewModel, uri).run() }
                ?: return@launch notice("Could not read this photo.")
            // A blank caption becomes a null body. The media URL starts empty until the server
            // copy is merged.
            send(newLocal("image", caption.trim().ifEmpty { null }, p.file.path,
                Media("", "image/jpeg", p.file.length(), null, null, null)))
        }
    }

    override fun sendFile(uri: Uri, caption: String) {
        viewModelScope.launch {
            // The document task returns either a file or an error text, and the error is shown
            // when there is no file.
            val r = withContext(Dispatchers.IO) { PickDocumentTask(this@GroupThreadViewModel, uri, app.store.settings).run() }
            val f = r.file ?: return@launch notice(r.error ?: "Could not read this file.")
            send(newLocal("file", caption.trim().ifEmpty { null }, f.path,
                Media("", r.mime, f.length(), null, null, null, r.name, FileUtil.extOf(r.name)), r.name))
        }
    }

    override fun sendVoice(rec: VoiceRecorder.Result, levels: List<Float>) {
        val local = newLocal("voice", null, rec.file.path, Media("", "audio/mp4", rec.file.length(), rec.durationMs, null, null))
        // The waveform is stored under the clientUid; dispatch later links it to the server id.
        VoiceWaves.put(local.clientUid!!, levels)
        send(local)
    }

    /** A local row with a temp (negative) id from the viewer, quoting the message being replied to. */
    private fun newLocal(type: String, body: String?, path: String? = null, media: Media? = null, fileName: String? = null): Message {
        val s = _state.value
        val r = s.replyTo
        // The sender is the viewer's entry in membersPreview; when it is missing, senderId and
        // sender stay null.
        val me = s.membersPreview.firstOrNull { it.key == myKey }
        return Message(
            id = --tempId, conversationId = 0, clientUid = UUID.randomUUID().toString(),
            senderType = "staff", senderId = me?.memberId, senderName = app.store.user?.name ?: "", type = type, body = body,
            media = media, replyTo = r?.let { ReplyRef(it.id, it.type, threadMessagePreview(it), it.senderName) },
            reactions = emptyList(), status = "sending", isWelcome = false, isAuto = false,
            createdAt = Instant.now().toString(), localPath = path, groupId = groupId, sender = me, mineFlag = true,
            localFileName = fileName,
        )
    }

    private fun send(local: Message) {
        // Sending while reading further back first asks for the newest messages, so the new row
        // lands in the current window.
        if (_state.value.hasMoreAfter) jumpToLatest()
        // The reply quote is already stored in the local row, so the reply bar is cleared here.
        _state.update { it.copy(messages = threadMerge(it.messages, local), replyTo = null) }
        // clientUid is always set by newLocal; it ties the server copy and later retries to this
        // row.
        viewModelScope.launch { dispatch(local, local.clientUid!!) }
    }

    /**
     * Sends one local row. No connection leaves it `queued` for a retry; any other server error
     * marks it `failed`, and a 403/422/413 also shows the server's message.
     */
    private suspend fun dispatch(local: Message, uid: String) {
        try {
            val replyId = local.replyTo?.id
            val sent = if (local.type == "text") {
                app.api.sendGroupText(groupId, uid, local.body ?: "", replyId, myKey, local.mentions)
            } else {
                // A row with no local file fails with IllegalStateException, which the generic
                // catch turns into failed.
                val path = local.localPath ?: throw IllegalStateException("File missing")
                // Without a stored mime, images are sent as JPEG and other media as audio/mp4.
                val mime = local.media?.mime ?: if (local.type == "image") "image/jpeg" else "audio/mp4"
                app.api.sendGroupMedia(groupId, uid, local.type, File(path), mime, local.localFileName,
                    local.media?.durationMs, local.body, replyId, myKey)
            }
            // On success the row is replaced by the server copy, the connection is marked back,
            // and the send sound plays.
            online(true)
            VoiceWaves.link(uid, sent.id)
            merge(sent.withPrevKey(_state.value.viewer?.prevKey))
            Sounds.playEvent(app, app.store, 0)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            // Status 0 means no connection: the row waits as queued, the offline banner shows, and
            // a flush is scheduled.
            if (e.status == 0) {
                _state.update { it.copy(messages = threadLocalStatus(it.messages, uid, "queued")) }
                online(false)
                scheduleQueue()
            } else {
                _state.update { it.copy(messages = threadLocalStatus(it.messages, uid, "failed")) }
                if (e.status == 403 || e.status == 422 || e.status == 413) notice(e.message ?: "Message not sent.")
            }
        } catch (e: Exception) {
            // Non-API errors also mark the row failed, but show no notice.
            _state.update { it.copy(messages = threadLocalStatus(it.messages, uid, "failed")) }
        }
    }

    override fun retry(m: Message) {
        val uid = m.clientUid ?: return
        // A retry sends the row as it was first built, with the same clientUid.
        _state.update { it.copy(messages = threadLocalStatus(it.messages, uid, "sending")) }
        viewModelScope.launch { dispatch(m, uid) }
    }

    /** Sends every queued row again, oldest first. */
    fun flushQueue() {
        // A snapshot of the queued rows in list order; rows queued after this wait for the next
        // flush.
        val queued = _state.value.messages.filter { threadIsQueued(it) }
        if (queued.isEmpty()) return
        viewModelScope.launch {
            for (m in queued) {
                val uid = m.clientUid ?: continue
                _state.update { it.copy(messages = threadLocalStatus(it.messages, uid, "sending")) }
                // Each send is awaited before the next, so queued rows go out one at a time in
                // order.
                dispatch(m, uid)
            }
        }
    }

    private fun scheduleQueue() {
        // A row that is queued again during a flush schedules the next flush once this job has
        // ended.
        if (queueJob?.isActive == true) return
        queueJob = viewModelScope.launch { delay(RETRY_MS); flushQueue() }
    }

    private fun merge(m: Message) = _state.update { it.copy(messages = threadMerge(it.messages, m)) }

    /**
     * State is updated only when the offline flag actually changes.
     */
    private fun online(on: Boolean) = _state.update { if (it.offline == !on) it else it.copy(offline = !on) }

    /**
     * tryEmit never suspends; a notice that finds the 8-slot buffer full is not delivered.
     */
    override fun notice(text: String) { notices.tryEmit(text) }

    // ── composer extras ──

    override fun cancelEdit() {
        _state.update { it.copy(editing = null) }
        draft = ""
    }

    /**
     * On failure, the quick-reply list stays as it was.
     */
    override fun refreshQuickReplies() = act("Could not load quick replies.") {
        val list = app.api.quickReplies()
        _state.update { it.copy(quickReplies = list) }
    }

    override fun addQuickReply(text: String) {
        if (text.isBlank()) return
        act("Could not save the quick reply.") {
            val q = app.api.addQuickReply(text.trim())
            // The server's entry is appended, so it carries the server's id for a later delete.
            _state.update { it.copy(quickReplies = it.quickReplies + q) }
        }
    }

    override fun deleteQuickReply(q: QuickReply) = act("Could not delete the quick reply.") {
        app.api.deleteQuickReply(q.id)
        _state.update { s -> s.copy(quickReplies = s.quickReplies.filterNot { it.id == q.id }) }
    }

    // ── message actions ──

    /** What the viewer's caps allow on [m]; editing is for my own text within 15 minutes. */
    override fun menuCaps(m: Message): ThreadMenuCaps {
        val can = _state.value.viewer?.can
        // Only server rows that are neither deleted nor system take reply, react, forward, star,
        // pin, edit, info and report.
        val live = m.id > 0 && !m.deleted && !m.isSystem
        // Example: my own text from 20 minutes ago can be deleted for everyone but not edited.
        // Delete-for-me is offered on every non-system row, deleted ones included.
        return ThreadMenuCaps(
            reply = live && can?.reply == true, react = live && can?.react == true,
            copy = !m.deleted && !m.body.isNullOrBlank(), forward = live && can?.forward == true,
            star = live, pin = live && can?.pin == true,
            edit = live && m.isMine && m.type == "text" && threadWithinMinutes(m, 15),
            deleteEveryone = live && (m.isMine || can?.deleteAny == true), deleteForMe = !m.isSystem,
            info = live && m.isMine, report = live && !m.isMine && can?.report == true,
        )
    }

    /** Tapping my own reaction again clears it. */
    override fun react(m: Message, emoji: String?) {
        // Example: tapping 👍 when my reaction is already 👍 sends null and clears it; any other
        // emoji replaces it.
        val target = if (emoji != null && m.reactions.any { it.mine && it.emoji == emoji }) null else emoji
        // The reaction is shown at once. If the request fails, it is put back to the reactions the
        // message had before the tap.
        replace(m.id) { it.copy(reactions = threadReactionsAfter(it.reactions, target, myKey)) }
        act("Could not react.", onFail = { replace(m.id) { it.copy(reactions = m.reactions) } }) {
            merge(app.api.reactGroup(groupId, m.id, target, myKey).withPrevKey(_state.value.viewer?.prevKey))
        }
    }

    override fun setReplyTo(m: Message?) = _state.update { it.copy(replyTo = m) }

    override fun startEdit(m: Message) {
        // Editing and replying exclude each other: starting an edit drops the reply and loads the
        // body into the draft.
        _state.update { it.copy(editing = m, replyTo = null) }
        draft = m.body ?: ""
    }

    /** Hides the message on this phone; an unsent row is simply dropped. */
    override fun deleteForMe(m: Message) {
        // An unsent local row is removed from the list; it has no server id that could be hidden.
        if (m.id < 0) return _state.update { s -> s.copy(messages = s.messages.filterNot { it.id == m.id }) }
        val ids = hidden.hide(m.id)
        _state.update { it.copy(hiddenIds = ids) }
    }

    override fun deleteForEveryone(m: Message) = act("Could not delete the message.") {
        val d = app.api.deleteGroupMessage(groupId, m.id, myKey)
        applyDeleted(m.id, d.deletedBy)
    }

    /**
     * The message becomes a tombstone, quotes of it are updated, and it is removed from the pinned
     * list.
     */
    private fun applyDeleted(id: Long, by: String?) = _state.update { s ->
        s.copy(messages = threadQuotesDeleted(s.messages.map { if (it.id == id) threadTombstone(it, by) else it }, id),
            pinned = s.pinned.filterNot { it.messageId == id })
    }

    override fun setStarred(m: Message, starred: Boolean) = act("Could not update the star.") {
        val v = app.api.setStar("group", m.id, starred)
        // The starred flag is the value the server returns, not the one requested.
        replace(m.id) { it.copy(starred = v) }
    }

    override fun setMessagePinned(m: Message, pinned: Boolean) = act("Could not update the pin.") {
        val pins = app.api.pinGroupMessage(groupId, m.id, pinned)
        // The pin list comes from the server; the message's own flag is set to the requested
        // value.
        _state.update { s -> s.copy(pinned = pins, messages = s.messages.map { if (it.id == m.id) it.copy(pinned = pinned) else it }) }
    }

    /** Reports one message of the group to the owner. */
    fun reportMessage(m: Message, reason: String, details: String?) = act("Could not send the report.") {
        val duplicate = app.api.reportGroup(groupId, reason, details, m.id)
        // reportGroup answers whether the message was already reported, which picks the notice.
        notice(if (duplicate) "You already reported this message." else "Thanks. The owner will review it.")
    }

    private fun replace(id: Long, f: (Message) -> Message) =
        _state.update { s -> s.copy(messages = s.messages.map { if (it.id == id) f(it) else it }) }

    /** [mode] is one of the mute sheet's codes: "8h", "1w", "always" or "off". */
    fun mute(mode: String) = act("Could not change notifications.") {
        val v = app.api.muteGroup(groupId, mode)
        // The viewer is replaced only when the answer carries a group id.
        if (v.groupId > 0) _state.update { it.copy(viewer = v) }
    }

    // ── in-group search ──

    fun openSearch() = _state.update { it.copy(searchOpen = true) }

    fun closeSearch() {
        // Cancels a pending or running search, so its result cannot reopen results after closing.
        searchJob?.cancel()
        _state.update { it.copy(searchOpen = false, searchQuery = "", searching = false, searchDone = false, searchResults = emptyList(), searchError = null) }
    }

    /** Searches 350 ms after typing stops; a blank query clears the results. */
    fun setSearchQuery(q: String) {
        _state.update { it.copy(searchQuery = q) }
        searchJob?.cancel()
        // A blank query cancels the search and clears results without calling the server.
        if (q.isBlank()) return _state.update { it.copy(searching = false, searchDone = false, searchResults = emptyList(), searchError = null) }
        searchJob = viewModelScope.launch {
            // Each keystroke cancels the previous job during its delay, so typing "ab" quickly
            // searches only "ab".
            delay(350)
            _state.update { it.copy(searching = true, searchError = null) }
            try {
                val hits = mine(app.api.searchGroup(groupId, q, myKey))
                _state.update { it.copy(searching = false, searchDone = true, searchResults = hits) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(searching = false, searchDone = true, searchError = (e as? ApiException)?.message ?: "Could not search this group.") }
            }
        }
    }

    fun pickSearchResult(m: Message) {
        // Search is closed before the jump, so the message list is back when the scroll request
        // arrives.
        closeSearch()
        jumpTo(m.id)
    }

    // ── realtime ──

    /** Applies one realtime event that concerns this group (contract §17). */
    fun onEvent(e: RtEvent) {
        val p = e.payload
        // Once the group is gone, every event is ignored.
        if (_state.value.gone != null) return
        // Most events carry group_id; group.updated and group.added check the id inside their own
        // objects instead.
        val ours = p.long("group_id") == groupId
        when (e.type) {
            "group.message.created", "group.message.updated" -> {
                if (!ours) return
                val m = p.obj("message")?.let { Message.fromGroup(it, myKey).withPrevKey(_state.value.viewer?.prevKey) } ?: return
                // A row counts as held by server id or by clientUid, which matches the echo of my
                // own send to its local row.
                val held = _state.value.messages.any { it.id == m.id || (m.clientUid != null && it.clientUid == m.clientUid) }
                if (e.type == "group.message.updated") {
                    // Updates to rows outside the window are dropped. Deleted updates become
                    // tombstones.
                    if (!held) return
                    if (m.deleted) return applyDeleted(m.id, m.deletedBy)
                    return merge(m)
                }
                // Reading further back: count it for the "new messages" button instead.
                if (!held && _state.value.hasMoreAfter) return _state.update { it.copy(newWhileAway = it.newWhileAway + 1) }
                // A new message also ends its sender's typing line and moves the read mark.
                merge(m)
                m.sender?.let { setTyping(it, false) }
                markReadNow()
            }
            "group.message.deleted" -> if (ours) applyDeleted(p.long("message_id"), null)
            "group.viewer" -> if (ours) {
                val v = p.obj("viewer")?.let { GroupViewer.from(it) } ?: return
                val before = _state.value.viewer
                // The new viewer is stored before any reload, so the reload already uses the new
                // key.
                _state.update { it.copy(viewer = v) }
                // A new key or new caps change what the thread shows: fetch it again.
                if (before != null && (before.key != v.key || before.can != v.can)) load(reset = true)
            }
            "group.updated" -> {
                val g = p.obj("group")?.let { GroupInfo.from(it) }?.takeIf { it.id == groupId } ?: return
                // A deleted group switches the screen to the gone state; a higher privacyVersion
                // reloads the thread.
                if (g.deleted) return gone("deleted", g.name)
                val before = _state.value.group
                _state.update { it.copy(group = groupInfoMerge(it.group, g)) }
                if (before != null && g.privacyVersion > before.privacyVersion) load(reset = true)
            }
            "group.members" -> if (ours) {
                // Who can be mentioned changed too: the list is fetched again on the next "@".
                roster = null
                // Counts missing from the payload keep their old value; with no group loaded, the
                // event changes nothing.
                _state.update { s ->
                    val g = s.group ?: return@update s
                    s.copy(group = g.copy(
                        membersCount = p.int("members_count", g.membersCount), adminsCount = p.int("admins_count", g.adminsCount),
                        staffCount = p.int("staff_count", g.staffCount),
                        admins = if (p.has("admins")) p.arr("admins").mapObjects { MemberRef.from(it) } else g.admins,
                    ))
                }
            }
            "group.typing" -> if (ours) {
                val who = p.obj("member")?.let { MemberRef.from(it) } ?: return
                if (who.key != myKey) setTyping(who, p.str("state") == "start")
            }
            "group.join_request" -> if (ours) _state.update { s ->
                s.copy(viewer = s.viewer?.copy(pendingRequests = p.int("pending_count")))
            }
            "group.added" -> if ((p.obj("group")?.long("id") ?: p.obj("chat")?.long("id")) == groupId) load(reset = true)
            "group.removed" -> if (ours) gone(p.str("reason") ?: "removed", p.str("name"))
            "stars.changed" -> if (p.str("kind") == "group") replace(p.long("message_id")) { it.copy(starred = p.bool("starred")) }
        }
    }

    /** "Typing…" for [who] clears itself after 6 s without a new start. */
    private fun setTyping(who: MemberRef, on: Boolean) {
        // A start or stop first cancels the member's running timer.
        typingJobs.remove(who.key)?.cancel()
        val name = threadCleanName(who.name).ifBlank { "Someone" }
        // Removing then adding moves the name to the end without duplicates. Example: ["A", "B"]
        // plus a start from A gives ["B", "A"].
        _state.update { s -> s.copy(typing = if (on) (s.typing - name + name) else s.typing - name) }
        // Typing is keyed by member, but the line shows names, so two members with the same
        // cleaned name share one entry.
        if (on) typingJobs[who.key] = viewModelScope.launch {
            delay(6000)
            _state.update { it.copy(typing = it.typing - name) }
        }
    }

    /** The viewer can no longer reach the group: the screen shows [reason]; its files and notifications go. */
    private fun gone(reason: String, name: String?) {
        // The kept name falls back to the loaded group's name when the event gives none.
        _state.update { it.copy(loading = false, gone = reason, goneName = name ?: it.group?.name) }
        // runCatching keeps a failure to cancel notifications from stopping the switch to the gone
        // state.
        runCatching { Notifier.cancelGroup(app, groupId) }
        viewModelScope.launch { LeaveScreenJob(app, this@GroupThreadViewModel).run() }
    }

    /** Runs [block]; a failure shows the server's text or [failText] and runs [onFail]. */
    private fun act(failText: String, onFail: () -> Unit = {}, block: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // 404 switches to the gone state and skips onFail and the notice.
                if ((e as? ApiException)?.status == 404) return@launch gone("not_found", null)
                onFail()
                notice((e as? ApiException)?.message ?: failText)
            }
        }
    }

    private companion object {
        /**
         * Wait before queued rows are sent again after a send finds no connection.
         */
        const val RETRY_MS = 5000L
    }
}
