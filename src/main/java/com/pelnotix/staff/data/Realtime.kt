package com.pelnotix.staff.data

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Subscribes to `private-user.{id}` (and `private-business.{id}.owners` for owners)
 * over Pusher protocol 7, and exposes incoming events as a Flow.
 *
 * It ALSO acts as a safety net: a poll of the sync endpoint runs on every
 * loop tick whether or not the WebSocket is connected, and its events are
 * replayed through the SAME dispatch as socket events — the two transports
 * are deduplicated by message id.
 *
 * Reconnect backoff: start 1s, double, cap 20s.
 */
class Realtime(
    private val api: Api,
    private val store: Store,
    private val scope: CoroutineScope,
) {
    val events = MutableSharedFlow<RtEvent>(extraBufferCapacity = 128)

    /**
     * Conversation message ids already dispatched (both live + poll). Guards
     * against the live-vs-poll race: a socket broadcast can reach the client a
     * beat BEFORE the first sync poll that also contains the same message, so
     * without this the item is appended twice.
     */
    private val seenMessageIds = ArrayDeque<Long>()
    /** Same dedup for group-chat messages. */
    private val seenGroupMessageIds = ArrayDeque<Long>()
    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected

    private var job: Job? = null
    private var socket: WebSocket? = null

    /** Set when a channel auth fails on the current connection. */
    @Volatile private var authFailed = false

    /** Guards the read-modify-write of the saved account. */
    private val accountLock = Any()

    /**
     * The mobile app is staff/owner only, so NO realtime channel may connect
     * for admin sessions.
     */
    private fun isAdminSession(): Boolean {
        val u = store.user
        val a = store.account
        return u?.isAdmin == true || a?.isAdmin == true
    }

    /** Connect the socket (if a push config is available) AND run the poll. */
    fun start() {
        // Calling start while the loop runs is a no-op.
        if (job?.isActive == true) return
        if (!store.isLoggedIn) return           // defense in depth
        if (isAdminSession()) return              // admins get no realtime at all
        job = scope.launch { runLoop() }
    }

    fun stop() {
        job?.cancel(); job = null
        socket?.cancel(); socket = null
        _connected.value = false
    }

    /** Outer loop: keep a socket up; poll continuously regardless. */
    private suspend fun CoroutineScope.runLoop() {
        var backoff = 1_000L
        while (isActive) {
            // Guard BEFORE any network call: after logout the old loop must die.
            if (!store.isLoggedIn) return
            if (isAdminSession()) return // re-login as admin mid-flight → dead
            val cfg = store.realtimeConfig
            if (cfg != null) {
                val connectedOk = connectOnce(cfg)
                // Backoff resets only if a channel subscription succeeded during that connection and
                // no channel auth failed.
                if (connectedOk) backoff = 1_000L else {
                    backoff = (backoff * 2).coerceAtMost(20_000L)
                }
            }
            if (!isActive) break
            // Safety-net poll on every tick (whether WS is up or not).
            pollOnce()
            // connectOnce returns only when the socket closes, so this wait follows each
            // disconnect. Consecutive failures wait 2, 4, 8, 16, 20, 20 s. Without a push config
            // the loop polls every 10 s.
            val waitMs = if (cfg != null) backoff else 10_000L
            delay(waitMs)
        }
    }

    /**
     * Open one socket and hold it up. Returns true if the disconnect should
     * reset backoff (i.e. a channel subscribed and no channel auth failed).
     */
    private suspend fun connectOnce(cfg: RealtimeConfig): Boolean {
        val closed = CompletableDeferred<Unit>()
        val established = AtomicBoolean(false)
        authFailed = false

        // Any scheme other than "http" uses wss.
        val scheme = if (cfg.scheme == "http") "ws" else "wss"
        val url = "$scheme://${cfg.host}:${cfg.port}/app/${cfg.key}?protocol=7&client=pelnotix&version=1.0"
        // A read timeout of 0 disables it for the long-lived socket. The 30 s pingInterval sends
        // WebSocket-level pings, separate from the 25 s Pusher heartbeat.
        val client = api.client.newBuilder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(30, TimeUnit.SECONDS)
            .build()

        val ws = try {
            client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    handleFrame(webSocket, text, established)
                }
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // Replying with 1000 completes the close handshake started by the server.
                    try { webSocket.close(1000, null) } catch (_: Exception) {}
                    closed.complete(Unit)
                }
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    closed.complete(Unit)
                }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    // complete() on an already completed deferred returns false, so whichever
                    // callback fires first wins.
                    closed.complete(Unit)
                }
            })
        } catch (_: Exception) {
            // A failure to create the socket counts as a failed attempt and grows the backoff.
            return false
        }
        socket = ws

        // Pusher "ping" heartbeat every 25 s.
        val heartbeat = scope.launch {
            while (isActive) {
                delay(25_000)
                ws.send("""{"event":"pusher:ping","data":{}}""")
            }
        }
        try {
            closed.await()
        } finally {
            heartbeat.cancel()
            ws.cancel()
            socket = null
            _connected.value = false
        }
        // True only if a subscription_succeeded frame arrived and no channel auth failed.
        return established.get() && !authFailed
    }

    private fun handleFrame(ws: WebSocket, text: String, established: AtomicBoolean) {
        val msg = try { JSONObject(text) } catch (_: Exception) { return }
        val event = msg.optString("event", "")
        when (event) {
            "pusher:connection_established" -> {
                val data = msg.opt("data")
                // data may arrive as a JSON-encoded string or as an object. Anything unparseable
                // yields no socket_id, and then no subscribe is sent.
                val json = if (data is JSONObject) data else if (data is String) try { JSONObject(data) } catch (_: Exception) { JSONObject() } else JSONObject()
                val socketId = json.optString("socket_id", "")
                if (socketId.isNotEmpty()) subscribeAll(ws, socketId)
            }
            "pusher:ping" -> ws.send("""{"event":"pusher:pong","data":{}}""")
            "pusher_internal:subscription_succeeded" -> {
                established.set(true)
                // With two channels, only the first success triggers the catch-up poll for this
                // connection.
                if (!_connected.value) {
                    _connected.value = true
                    // First successful subscribe: run one immediate sync to catch
                    // anything missed while disconnected (duplicates are dropped
                    // by message id in dispatch).
                    scope.launch { pollOnce() }
                }
            }
            else -> if (event.isNotEmpty() && !event.startsWith("pusher")) {
                val data = msg.opt("data")
                val payload = when (data) {
                    is JSONObject -> data
                    is String -> try { JSONObject(data) } catch (_: Exception) { JSONObject() }
                    else -> JSONObject()
                }
                dispatch(RtEvent(event, payload))
            }
        }
    }

    /** Subscribe the signed-in user to their channels via pusher:subscribe. */
    private fun subscribeAll(ws: WebSocket, socketId: String) {
        val me = store.user ?: return
        val channels = buildList {
            add("private-user.${me.id}")
            if (me.isOwner) {
                val bizId = store.account?.business?.id ?: 0L
                // A missing or non-positive business id falls back to "private-owners".
                add(if (bizId > 0) "private-business.$bizId.owners" else "private-owners")
            }
        }
        for (channel in channels) {
            // Channels are authorised in parallel, so their subscribe order is not fixed. One
            // failed auth cancels the whole socket, not just that channel.
            scope.launch {
                try {
                    val auth = api.realtimeAuth(socketId, channel)
                    val sub = JSONObject().put("event", "pusher:subscribe")
                        .put("data", JSONObject().put("channel", channel).put("auth", auth))
                    ws.send(sub.toString())
                } catch (e: Exception) {
                    // Auth failed — drop the socket; the reconnect loop backs
                    // off and re-auths next pass.
                    if (socket === ws) authFailed = true
                    ws.cancel()
                }
            }
        }
    }

    /**
     * Emit toward the UI layer, deduplicating `message.created` by id so the
     * live socket broadcast and the poll never double a conversation row.
     */
    private fun dispatch(e: RtEvent) {
        // Keep the saved account in sync with every realtime event (subscription
        // flips, business changes, join resolutions) so all displays update
        // without the app restarting.
        applyAccountEvent(e)
        if (e.type == "message.created") {
            val id = e.payload.optJSONObject("message")?.optLong("id", 0L) ?: 0L
            // A message without a nonzero id skips dedup and is always emitted.
            if (id != 0L) {
                // dispatch runs on the OkHttp listener thread and in poll coroutines, so the id
                // window is locked.
                synchronized(seenMessageIds) {
                    if (id in seenMessageIds) return
                    seenMessageIds.addLast(id)
                    // Only the latest 300 ids are kept. The lookup is linear over at most 301
                    // entries.
                    if (seenMessageIds.size > 300) seenMessageIds.removeFirst()
                }
            }
        } else if (e.type == "group.message.created") {
            val id = e.payload.optJSONObject("message")?.optLong("id", 0L) ?: 0L
            if (id != 0L) {
                synchronized(seenGroupMessageIds) {
                    if (id in seenGroupMessageIds) return
                    seenGroupMessageIds.addLast(id)
                    if (seenGroupMessageIds.size > 300) seenGroupMessageIds.removeFirst()
                }
            }
        }
        // With no replay, an event emitted while nobody collects is lost. If a collector falls 128
        // events behind, tryEmit returns false and the event is dropped.
        events.tryEmit(e)
    }

    /**
     * Merge realtime subscription/account events into the persisted account so
     * Store-backed displays refresh live.
     */
    private fun applyAccountEvent(e: RtEvent) {
        try {
            when (e.type) {
                "staff.rejected" -> {
                    // Our join request was declined: after a short grace window
                    // (so the UI shows the reason first), report the session as
                    // revoked.
                    scope.launch {
                        delay(2_000)
                        api.reportRevoked("approval_rejected")
                    }
                }
                "admin.announcement" -> {
                    // Owners only; a null announcement clears it. Merge onto the
                    // saved account so it updates/clears live. Staff ignore it.
                    if (store.account?.isOwner == true) {
                        mergeAccount { acc ->
                            acc.put("announcement", obj(e.payload, "announcement") ?: JSONObject.NULL)
                        }
                    }
                }
                "subscription.updated" -> mergeAccount { acc ->
                    obj(e.payload, "subscription")?.let { acc.put("subscription", it) }
                    // A subscription change shifts the owner gate — adopt the
                    // server's computed value so the lock/unlock flips live.
                    str(e.payload, "gate")?.takeIf { it.isNotBlank() }
                        ?.let { acc.put("gate", it) }
                }
                "business.updated" -> obj(e.payload, "business")?.let { b ->
                    mergeAccount { acc -> acc.put("business", b) }
                }
                "staff.join_request" -> mergeRequestCount("staff_join", e.payload)
                "staff.request_handled" -> mergeRequestCount("staff_join", e.payload)
                "subscription.request", "subscription.request_handled" ->
                    mergeRequestCount("subscription", e.payload)
                "staff.approved" -> obj(e.payload, "account")?.let { store.setAccount(it) }
            }
        } catch (_: Exception) { /* non-fatal */ }
    }

    /** Bump/clear the `requests.<kind>` badge count from a realtime payload. */
    private fun mergeRequestCount(kind: String, payload: JSONObject) {
        // Owner badges only — a staff account must never show owner request
        // counts.
        if (store.account?.isOwner != true && store.user?.isOwner != true) return
        // A missing or null pending_count leaves the badge as it was rather than zeroing it.
        if (!payload.has("pending_count") || payload.isNull("pending_count")) return
        // Coerce any negative value to 0.
        val count = int(payload, "pending_count", 0).coerceAtLeast(0)
        mergeAccount { acc ->
            val req = obj(acc, "requests") ?: JSONObject().put("staff_join", 0).put("subscription", 0)
            req.put(kind, count)
            acc.put("requests", req)
        }
    }

    private fun mergeAccount(edit: (JSONObject) -> Unit) {
        // If the saved account is blank or unparseable, the edit is applied to a minimal object
        // holding only the role (default "staff"). That object then replaces the saved account.
        synchronized(accountLock) {
            val acc = store.accountJson?.takeIf { it.isNotBlank() }?.let {
                try { JSONObject(it) } catch (_: Exception) { null }
            } ?: JSONObject().put("role", store.user?.role ?: "staff")
            edit(acc)
            store.setAccount(acc)
        }
    }

    /**
     * Recovery poll: pull sync pages FORWARD from the saved cursor while a full
     * page (200 events) comes back, persist the cursor after EACH page (so an
     * interrupted recovery never re-dispatches consumed events), cap at 10 pages
     * so a flooded account can't wedge the loop.
     */
    suspend fun pollOnce() {
        // Never sync or dispatch events into a dead session.
        if (!store.isLoggedIn) return
        if (isAdminSession()) return // no realtime for admins
        try {
            var fromSeq = store.syncCursor
            // Because repeat is inline, the return inside it leaves pollOnce itself. At most 10
            // pages × 200 events are pulled per call.
            repeat(10) { // hard cap ≈ 2,000 events per recovery
                val (events, cursor) = api.sync(fromSeq)
                for (ev in events) dispatch(ev)
                // Only ever move the cursor forward.
                if (cursor > store.syncCursor) store.syncCursor = cursor
                // A short page (under 200 events) means the backlog is drained. A cursor that did
                // not advance means the server has nothing newer. Either one ends the recovery
                // early.
                if (events.size < 200 || cursor <= fromSeq) return
                fromSeq = store.syncCursor
            }
        } catch (_: Exception) {
            // Non-fatal: the next tick retries.
        }
    }
}
