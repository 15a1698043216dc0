// Stand-in for the app's backend server, for tests and local runs; not the real server.
// Routes: direct conversations and messages, the chat list, search, stars, forwarding,
// customers, customer labels (/groups), quick replies, broadcasts.
package stubs

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject

/** One row of the chat list (a direct chat or a group chat). */
class Row(val key: String, val sortAt: Long, val pinned: Boolean, val unread: Int, val group: Boolean, val resolved: Boolean,
          val labels: Set<Long>, val title: String, val json: () -> JSONObject)

fun State.rows(u: User): List<Row> {
    val direct = visibleConvs(u).map { c ->
        val cu = customers[c.customerId]!!
        Row("d${c.id}", sortAt(c), u.id in c.pinned, unread(c, u), false, c.status == "resolved", cu.labels, displayName(cu)) { directItem(c, u) }
    }
    val grp = myGroups(u).map { g ->
        Row("g${g.id}", groupSortAt(g), member(g, u)!!.pinned, groupUnread(g, u), true, false, emptySet(), g.name) { groupItem(g, u) }
    }
    return (direct + grp).sortedByDescending { it.sortAt }
}

fun State.myGroups(u: User) = groups.values.filter { !it.deleted && member(it, u) != null }

fun State.chatRef(m: Msg): JSONObject = if (m.groupId > 0) groups[m.groupId]!!.let { jo("kind" to "group", "id" to it.id, "title" to it.name, "avatar_url" to it.avatarUrl) }
else customers[convs[m.convId]!!.customerId]!!.let { jo("kind" to "direct", "id" to m.convId, "title" to displayName(it), "avatar_url" to it.avatarUrl) }

fun State.anyMsgJson(m: Msg, u: User) = if (m.groupId > 0) gmsgJson(m, groups[m.groupId]!!, u) else msgJson(m, u)

/** Can [u] read message [m]? Direct: the chat's viewers; group: active members from their visible point. */
fun State.canRead(u: User, m: Msg): Boolean = if (m.groupId > 0) {
    val g = groups[m.groupId]!!
    val mem = member(g, u)
    !g.deleted && mem != null && m.id >= mem.visibleFrom
} else u.id in convViewers(convs[m.convId]!!)

/** around / before / after paging over a chat's messages. */
fun Ctx.pageMsgs(list: List<Msg>): Triple<List<Msg>, Boolean, Boolean> {
    val limit = (q("limit")?.toIntOrNull() ?: 50).coerceIn(1, 100)
    val around = qLong("around"); val before = qLong("before"); val after = qLong("after")
    return when {
        around != null && around > 0 -> {
            val idx = list.indexOfFirst { it.id >= around }.let { if (it < 0) list.size else it }
            val from = (idx - limit / 2).coerceAtLeast(0)
            val end = (from + limit).coerceAtMost(list.size)
            Triple(list.subList(from, end), from > 0, end < list.size)
        }
        before != null && before > 0 -> {
            val older = list.filter { it.id < before }
            Triple(older.takeLast(limit), older.size > limit, list.any { it.id >= before })
        }
        after != null && after >= 0 -> {
            val newer = list.filter { it.id > after }
            Triple(newer.take(limit), list.any { it.id <= after }, newer.size > limit)
        }
        else -> Triple(list.takeLast(limit), list.size > limit, false)
    }
}

fun State.checkUpload(bid: Long, type: String, f: Part, durationMs: Long?) {
    val s = businesses[bid]!!.settings
    val mb = f.bytes.size / 1_048_576.0
    when (type) {
        "image" -> {
            if (!s.optBoolean("allow_images", true)) fail(403, "Photos are turned off in this business.")
            if (mb > s.optInt("max_image_mb", 10)) fail(413, "The photo is larger than ${s.optInt("max_image_mb", 10)} MB.")
        }
        "voice" -> {
            if (!s.optBoolean("allow_voice", true)) fail(403, "Voice messages are turned off in this business.")
            if ((durationMs ?: 0) > s.optInt("max_voice_seconds", 180) * 1000L) invalid("media", "The voice message is too long.")
        }
        "file" -> {
            if (!s.optBoolean("allow_files", true)) fail(403, "Files are turned off in this business.")
            if (mb > s.optInt("max_file_mb", 20)) fail(413, "The file is larger than ${s.optInt("max_file_mb", 20)} MB.")
        }
        else -> invalid("type", "Unknown message type.")
    }
}

/** Fills a new message from the request: text body, or an uploaded media part. */
fun Ctx.fillMsg(m: Msg, bid: Long) {
    if (m.type == "text") {
        val t = body.s("body")
        if (t.isNullOrBlank()) invalid("body", "Type a message.")
        m.body = t
    } else {
        val f = file("media") ?: invalid("media", "Attach a file.")
        val dur = body.l("duration_ms")
        st.checkUpload(bid, m.type, f, dur)
        m.media = st.storeMedia(f, dur)
        m.body = body.s("body")?.takeIf { it.isNotBlank() }
    }
}

private val URL_RX = Regex("https?://[^\\s]+")

fun Ctx.gallery(list: List<Msg>, g: Group?): JSONObject {
    val kind = q("kind") ?: "media"
    val before = qLong("before")
    val limit = (q("limit")?.toIntOrNull() ?: 30).coerceIn(1, 60)
    val picked = list.filter { !it.deleted && (before == null || it.id < before) }.filter {
        when (kind) { "links" -> it.body?.let { b -> URL_RX.containsMatchIn(b) } == true; "docs" -> it.type == "file"; else -> it.type == "image" }
    }.reversed()
    val items = picked.take(limit).map { m ->
        val url = if (kind == "links") URL_RX.find(m.body!!)!!.value else null
        jo("message_id" to m.id, "kind" to when (kind) { "links" -> "link"; "docs" -> "doc"; else -> "media" }, "type" to m.type,
            "created_at" to iso(m.createdAt), "sender_key" to m.senderKey,
            "sender_name" to if (g != null) m.senderKey?.let { st.memberByKey(g, it) }?.let { st.memberName(it) } else st.senderName(m),
            "media" to st.mediaJson(m.media), "url" to url, "host" to url?.let { it.toHttpUrlOrNull()?.host }, "preview" to st.preview(m))
    }
    return jo("items" to ja(items), "has_more" to (picked.size > limit))
}

fun State.customersFor(u: User) = customers.values.filter { it.businessId == u.businessId && (u.role == "owner" || it.staffId == u.id) }

fun State.labelJson(l: Label) = jo("id" to l.id, "name" to l.name, "color" to l.color, "customers_count" to customers.values.count { l.id in it.labels })

private val SWATCHES = listOf("#0E7A6D", "#2F80D1", "#6C4CC9", "#D64F8E", "#E8772E", "#C8402F", "#B08A00", "#4A5B5C")

fun checkColor(c: String?) = c?.also { if (!Regex("^#[0-9A-Fa-f]{6}$").matches(it)) invalid("color", "Pick a color.") }

fun State.broadcastJson(b: Broadcast) = jo(
    "id" to b.id, "audience" to b.audience, "title" to b.title, "body" to b.body, "image_url" to b.imageUrl, "status" to "sent",
    "recipients_count" to b.recipients, "sent_at" to iso(b.createdAt), "created_by_name" to users[b.userId]?.name,
    "created_at" to iso(b.createdAt), "audience_label" to b.label,
)

fun Routes.chatRoutes() {
    fun Ctx.conv(): Conv = st.convFor(user, id())
    fun Ctx.dmsg(c: Conv): Msg = c.msgs.firstOrNull { it.id == id("mid") } ?: notFound()
    fun State.convChanged(c: Conv) = emit(convViewers(c), "conversation.updated") { jo("conversation" to convJson(c, it)) }
    fun State.msgChanged(c: Conv, m: Msg) = emit(convViewers(c), "message.updated") { jo("conversation_id" to c.id, "message" to msgJson(m, it)) }

    get("/conversations") {
        val u = user
        val term = q("q")?.trim()?.lowercase()?.ifEmpty { null }
        val label = qLong("group_id")
        val list = st.visibleConvs(u).filter { c ->
            val cu = st.customers[c.customerId]!!
            when (q("filter") ?: "all") {
                "waiting" -> c.status == "open" && st.waiting(c)
                "unread" -> st.unread(c, u) > 0
                "open" -> c.status == "open"
                "resolved" -> c.status == "resolved"
                else -> true
            } && (label == null || label in cu.labels) &&
                (term == null || st.displayName(cu).lowercase().contains(term) || cu.email?.lowercase()?.contains(term) == true)
        }.sortedByDescending { st.sortAt(it) }
        val (pg, more) = list.paged(page())
        jo("conversations" to ja(pg.map { st.convJson(it, u) }), "has_more" to more)
    }
    get("/conversations/{id}") {
        val c = conv()
        val (list, more, _) = pageMsgs(c.msgs)
        jo("conversation" to st.convJson(c, user), "messages" to ja(list.map { st.msgJson(it, user) }), "has_more" to more,
            "quick_replies" to ja(st.quickReplies.filter { it.userId == user.id }.map { jo("id" to it.id, "text" to it.text) }),
            "pinned" to st.pinsJson(c.msgs, null))
    }
    post("/conversations/{id}/pin") {
        val c = conv()
        if (body.b("pinned") == true) c.pinned += user.id else c.pinned -= user.id
        st.emit(listOf(user.id), "conversation.updated") { jo("conversation" to st.convJson(c, it)) }
        jo("conversation" to st.convJson(c, user))
    }
    get("/conversations/{id}/messages") {
        val (list, more, after) = pageMsgs(conv().msgs)
        jo("messages" to ja(list.map { st.msgJson(it, user) }), "has_more" to more, "has_more_after" to after)
    }
    post("/conversations/{id}/messages") {
        val c = conv()
        val cu = st.customers[c.customerId]!!
        if (cu.blocked) fail(403, "You blocked this customer. Unblock them to reply.", "customer_blocked")
        val uid = body.s("client_uid")
        c.msgs.firstOrNull { uid != null && it.clientUid == uid }?.let { return@post jo("message" to st.msgJson(it, user)) }
        val m = st.staffMsg(c, user, body.s("type") ?: "text")
        m.clientUid = uid
        m.replyTo = body.l("reply_to_id")?.takeIf { r -> c.msgs.any { it.id == r } }
        fillMsg(m, cu.businessId)
        st.postDirect(c, m)
        jo("message" to st.msgJson(m, user))
    }
    patch("/conversations/{id}/messages/{mid}") {
        val c = conv()
        val m = dmsg(c)
        if (m.senderType != "staff" || m.senderId != user.id || m.deleted || m.type != "text") fail(403, "You can only edit your own text messages.")
        val t = body.s("body")
        if (t.isNullOrBlank()) invalid("body", "Type a message.")
        m.body = t; m.editedAt = now()
        st.msgChanged(c, m)
        jo("message" to st.msgJson(m, user))
    }
    delete("/conversations/{id}/messages/{mid}") {
        val c = conv()
        val m = dmsg(c)
        if (m.senderType != "staff" || (m.senderId != user.id && user.role != "owner")) fail(403, "You can only delete your own messages.")
        if (!m.deleted) {
            m.deleted = true; m.deletedBy = "staff"; m.pinnedAt = null
            st.emit(st.convViewers(c), "message.deleted") { jo("conversation_id" to c.id, "message_id" to m.id) }
            st.convChanged(c)
        }
        jo("message" to st.msgJson(m, user))
    }
    post("/conversations/{id}/messages/{mid}/pin") {
        val c = conv()
        val m = dmsg(c)
        if (m.deleted) fail(422, "A deleted message can't be pinned.")
        m.pinnedAt = if (body.b("pinned") == true) now() else null
        st.msgChanged(c, m)
        jo("pinned" to st.pinsJson(c.msgs, null))
    }
    get("/conversations/{id}/pins") { jo("pinned" to st.pinsJson(conv().msgs, null)) }
    post("/conversations/{id}/read") {
        val c = conv()
        val upTo = (body.l("up_to_id") ?: 0).coerceAtMost(c.msgs.lastOrNull()?.id ?: 0)
        if (upTo > (c.read[user.id] ?: 0)) {
            c.read[user.id] = upTo
            st.emit(listOf(user.id), "messages.read") { jo("conversation_id" to c.id, "up_to_id" to upTo) }
            st.emit(listOf(user.id), "conversation.updated") { jo("conversation" to st.convJson(c, it)) }
        }
        jo("ok" to true, "unread" to st.unread(c, user))
    }
    post("/conversations/{id}/typing") {
        val c = conv()
        st.emit(st.convViewers(c) - user.id, "typing") { jo("who" to "staff", "conversation_id" to c.id, "state" to (body.s("state") ?: "start")) }
        jo("ok" to true)
    }
    post("/conversations/{id}/mute") {
        val c = conv()
        val until = st.muteUntil(body.s("duration"))
        if (until == null) c.muted.remove(user.id) else c.muted[user.id] = until
        st.emit(listOf(user.id), "conversation.viewer") { jo("conversation_id" to c.id, "muted" to st.isMuted(until), "muted_until" to st.mutedIso(until)) }
        jo("conversation" to st.convJson(c, user))
    }
    post("/conversations/{id}/status") {
        val c = conv()
        when (body.s("status")) {
            "resolved" -> if (c.status != "resolved") { c.status = "resolved"; c.resolvedAt = now() }
            "open" -> { c.status = "open"; c.resolvedAt = null }
            else -> invalid("status", "Use open or resolved.")
        }
        c.updatedAt = now()
        st.convChanged(c)
        jo("conversation" to st.convJson(c, user))
    }
    get("/conversations/{id}/search") {
        val t = q("q")?.trim()?.lowercase().orEmpty()
        val list = if (t.isEmpty()) emptyList() else conv().msgs.filter { !it.deleted && it.body?.lowercase()?.contains(t) == true }.reversed()
        jo("messages" to ja(list.map { st.msgJson(it, user) }))
    }
    get("/conversations/{id}/media") { gallery(conv().msgs, null) }
    post("/conversations/{id}/report") {
        val c = conv()
        val reason = body.s("reason")
        if (reason !in setOf("abusive", "rude", "spam", "scam", "inappropriate", "other")) invalid("reason", "Choose a reason.")
        val details = body.s("details")?.trim()?.ifEmpty { null }
        val cu = st.customers[c.customerId]!!
        if (body.b("block") == true) { cu.blocked = true; st.convChanged(c) }
        val r = Report(st.nid(), cu.businessId, "direct").also {
            it.reason = reason!!; it.details = details; it.staffId = user.id; it.customerId = cu.id; it.convId = c.id; it.reporterId = user.id
            it.messageId = c.msgs.lastOrNull { m -> m.senderType == "customer" }?.id
        }
        st.reports += r
        st.reportCreated(r)
        jo("report" to st.reportJson(r))
    }
    post("/messages/{id}/reaction") {
        val m = st.msgs[id()]?.takeIf { it.groupId == 0L } ?: notFound()
        val c = st.convFor(user, m.convId)
        if (m.deleted) fail(422, "A deleted message can't get reactions.")
        val e = body.s("emoji")?.takeIf { it.isNotEmpty() }
        if (e == null) m.reactions.remove("u${user.id}") else m.reactions["u${user.id}"] = e
        st.msgChanged(c, m)
        jo("message" to st.msgJson(m, user))
    }
    post("/messages/forward") {
        val u = user
        val src = st.msgs[body.l("message_id") ?: 0]?.takeIf { (it.groupId > 0) == (body.s("source_kind") == "group") && st.canRead(u, it) }
            ?: notFound()
        if (src.deleted || src.type == "system" || src.type == "call") invalid("message_id", "This message can't be forwarded.")
        val targets = body.optJSONArray("targets") ?: invalid("targets", "Choose where to forward.")
        val results = (0 until minOf(5, targets.length())).map { i ->
            val t = targets.getJSONObject(i)
            val kind = t.optString("kind", "direct")
            val tid = t.optLong("id")
            try {
                val m: Msg
                if (kind == "group") {
                    val g = st.groups[tid]?.takeIf { !it.deleted } ?: notFound()
                    val mem = st.member(g, u) ?: fail(403, "You are not in this group.")
                    if (g.sendPolicy == "admins" && !st.isGroupAdmin(g, u)) fail(403, "Only admins can send here.")
                    m = Msg(st.nid(), 0, g.id, src.type).also { it.senderKey = mem.key; it.senderType = "staff" }
                    m.body = src.body; m.media = src.media; m.forwarded = true
                    st.postGroup(g, m)
                } else {
                    val c = st.convFor(u, tid)
                    if (st.customers[c.customerId]!!.blocked) fail(403, "This customer is blocked.")
                    m = st.staffMsg(c, u, src.type).also { it.body = src.body; it.media = src.media; it.forwarded = true }
                    st.postDirect(c, m)
                }
                jo("kind" to kind, "id" to tid, "ok" to true, "message_id" to m.id)
            } catch (e: HttpError) {
                jo("kind" to kind, "id" to tid, "ok" to false, "error" to e.body.optString("message"))
            }
        }
        jo("results" to ja(results))
    }

    // chat list, search, stars
    fun counters(all: List<Row>) = jo("unread_messages" to all.sumOf { it.unread })
    get("/chats") {
        val all = st.rows(user)
        val f = q("filter") ?: "all"
        val label = qLong("label_id")
        val term = q("q")?.trim()?.lowercase()?.ifEmpty { null }
        val rows = all.filter {
            when (f) {
                "unread" -> it.unread > 0; "groups" -> it.group; "pinned" -> it.pinned; "resolved" -> it.resolved
                "label" -> label != null && label in it.labels; else -> true
            } && (term == null || it.title.lowercase().contains(term))
        }
        val offset = q("cursor")?.toIntOrNull() ?: 0
        val limit = (q("limit")?.toIntOrNull() ?: 30).coerceIn(1, 50)
        val rest = rows.filter { !it.pinned }
        val pg = rest.drop(offset).take(limit)
        jo("pinned" to ja(if (offset == 0) rows.filter { it.pinned }.map { it.json() } else emptyList()),
            "chats" to ja(pg.map { it.json() }), "next_cursor" to if (offset + limit < rest.size) "${offset + limit}" else null,
            "counters" to counters(all))
    }
    get("/chats/counters") { jo("counters" to counters(st.rows(user))) }
    get("/search") {
        val u = user
        val t = q("q")?.trim()?.lowercase().orEmpty()
        val offset = q("cursor")?.toIntOrNull() ?: 0
        if (t.isEmpty()) return@get jo("chats" to ja(emptyList()), "hits" to ja(emptyList()))
        val chats = if (offset == 0) st.rows(u).filter { it.title.lowercase().contains(t) }.take(20).map { it.json() } else emptyList()
        val pool = st.visibleConvs(u).flatMap { it.msgs } + st.myGroups(u).flatMap { it.msgs }
        val hits = pool.filter { !it.deleted && st.canRead(u, it) && it.body?.lowercase()?.contains(t) == true }.sortedByDescending { it.id }
        val pg = hits.drop(offset).take(30)
        jo("chats" to ja(chats), "hits" to ja(pg.map { jo("chat" to st.chatRef(it), "message" to st.anyMsgJson(it, u)) }),
            "next_cursor" to if (offset + 30 < hits.size) "${offset + 30}" else null)
    }
    get("/stars") {
        val u = user
        val kind = q("kind")
        val chat = qLong("chat_id")
        val offset = q("cursor")?.toIntOrNull() ?: 0
        val list = st.stars.filter { s -> s.userId == u.id && (kind == null || s.kind == kind) }.mapNotNull { s ->
            st.msgs[s.messageId]?.takeIf { !it.deleted && st.canRead(u, it) && (chat == null || (if (it.groupId > 0) it.groupId else it.convId) == chat) }?.let { s to it }
        }.sortedByDescending { it.first.at }
        jo("items" to ja(list.drop(offset).take(30).map { (s, m) -> jo("starred_at" to iso(s.at), "chat" to st.chatRef(m), "message" to st.anyMsgJson(m, u)) }),
            "next_cursor" to if (offset + 30 < list.size) "${offset + 30}" else null)
    }
    post("/stars") {
        val u = user
        val kind = body.s("kind") ?: "direct"
        val m = st.msgs[body.l("message_id") ?: 0]?.takeIf { (it.groupId > 0) == (kind == "group") && st.canRead(u, it) }
            ?: notFound()
        val on = body.b("starred") ?: true
        st.stars.removeAll { it.userId == u.id && it.kind == kind && it.messageId == m.id }
        if (on) st.stars += Star(u.id, kind, m.id, now())
        st.emit(listOf(u.id), "stars.changed") {
            jo("kind" to kind, "message_id" to m.id, "starred" to on, "chat_id" to if (m.groupId > 0) m.groupId else m.convId)
        }
        jo("starred" to on)
    }

    // customers and labels
    fun Ctx.customer(): Customer = st.customersFor(user).firstOrNull { it.id == id() } ?: notFound()
    fun Ctx.label(): Label = st.labels[id()]?.takeIf { it.businessId == user.businessId } ?: notFound()
    get("/customers") {
        val t = q("q")?.trim()?.lowercase()
        val list = st.customersFor(user).filter { c ->
            t.isNullOrEmpty() || listOfNotNull(c.name, c.nickname, c.email, c.countryName, st.displayName(c)).any { it.lowercase().contains(t) }
        }.sortedByDescending { c -> st.convs.values.firstOrNull { it.customerId == c.id }?.let { st.sortAt(it) } ?: 0 }
        val (pg, more) = list.paged(page())
        jo("customers" to ja(pg.map { st.customerRowJson(it) }), "has_more" to more)
    }
    patch("/customers/{id}") {
        val c = customer()
        body.s("nickname")?.let { c.nickname = it.trim().ifEmpty { null } }
        body.s("note")?.let { c.note = it.trim().ifEmpty { null } }
        body.b("blocked")?.let { c.blocked = it }
        val conv = st.convOfCustomer(c)
        val before = st.convViewers(conv)
        body.l("staff_id")?.let { sid ->
            if (user.role != "owner") fail(403, "Only the owner can reassign customers.")
            val s = st.users[sid]?.takeIf { it.businessId == c.businessId && it.isActive && it.approval == "approved" && it.role != "admin" }
                ?: invalid("staff_id", "Choose a staff member of this business.")
            c.staffId = s.id; conv.staffId = s.id
        }
        st.emit(before + st.convViewers(conv), "conversation.updated") { jo("conversation" to st.convJson(conv, it)) }
        jo("customer" to st.customerJson(c))
    }
    put("/customers/{id}/groups") {
        val c = customer()
        val ids = body.longs("group_ids")
        if (ids.any { st.labels[it]?.businessId != user.businessId }) invalid("group_ids", "Choose labels of this business.")
        c.labels.clear(); c.labels += ids
        jo("customer" to st.customerJson(c))
    }
    get("/groups") { jo("groups" to ja(st.labels.values.filter { it.businessId == user.businessId }.map { st.labelJson(it) })) }
    post("/groups") {
        val name = body.s("name")?.trim().orEmpty()
        if (name.isEmpty()) invalid("name", "This is required.")
        if (st.labels.values.any { it.businessId == user.businessId && it.name.equals(name, true) }) invalid("name", "A label with this name exists.")
        val l = Label(st.nid(), user.businessId, name, checkColor(body.s("color")) ?: SWATCHES[st.labels.size % SWATCHES.size])
        st.labels[l.id] = l
        jo("group" to st.labelJson(l))
    }
    patch("/groups/{id}") {
        val l = label()
        body.s("name")?.let { if (it.isBlank()) invalid("name", "This is required."); l.name = it.trim() }
        body.s("color")?.let { l.color = checkColor(it)!! }
        jo("group" to st.labelJson(l))
    }
    delete("/groups/{id}") {
        val l = label()
        st.labels.remove(l.id)
        st.customers.values.forEach { it.labels.remove(l.id) }
        jo("ok" to true)
    }
    get("/groups/{id}/customers") {
        val l = label()
        val (pg, more) = st.customersFor(user).filter { l.id in it.labels }.paged(page())
        jo("customers" to ja(pg.map { st.customerRowJson(it) }), "has_more" to more)
    }
    put("/groups/{id}/customers") {
        val l = label()
        val mine = st.customersFor(user).associateBy { it.id }
        body.longs("add").forEach { (mine[it] ?: invalid("add", "Choose your own customers.")).labels += l.id }
        body.longs("remove").forEach { mine[it]?.labels?.remove(l.id) }
        jo("group" to st.labelJson(l))
    }

    // quick replies
    get("/quick-replies") { jo("items" to ja(st.quickReplies.filter { it.userId == user.id }.map { jo("id" to it.id, "text" to it.text) })) }
    post("/quick-replies") {
        val t = body.s("text")?.trim().orEmpty()
        if (t.isEmpty()) invalid("text", "This is required.")
        if (st.quickReplies.count { it.userId == user.id } >= 50) invalid("text", "You have 50 quick replies already.")
        val r = QuickReply(st.nid(), user.id, t)
        st.quickReplies += r
        jo("item" to jo("id" to r.id, "text" to r.text))
    }
    delete("/quick-replies/{id}") {
        if (!st.quickReplies.removeAll { it.id == id() && it.userId == user.id }) notFound()
        jo("ok" to true)
    }

    // broadcasts
    get("/broadcasts") {
        val u = user
        jo("broadcasts" to ja(st.broadcasts.filter { it.businessId == u.businessId && (u.role == "owner" || it.userId == u.id) }
            .sortedByDescending { it.id }.map { st.broadcastJson(it) }))
    }
    post("/broadcasts") {
        val u = user
        val owner = u.role == "owner"
        if (!owner && !u.canBroadcast) fail(403, "The owner has not allowed you to send broadcasts.")
        val text = body.s("body")?.trim().orEmpty()
        if (text.isEmpty()) invalid("body", "This is required.")
        val audience = body.s("audience") ?: "my_customers"
        val team = body.l("team_id")?.let { st.teams[it]?.takeIf { t -> t.businessId == u.businessId } }
        val lab = body.l("group_id")?.let { st.labels[it]?.takeIf { l -> l.businessId == u.businessId } }
        val img = file("image")
        if (img != null && img.type?.startsWith("image/") != true) invalid("image", "The picture must be an image.")
        val b = Broadcast(st.nid(), u.businessId, u.id, audience)
        b.title = body.s("title")?.trim()?.ifEmpty { null }; b.body = text; b.sendPush = body.s("send_push") != "0"
        b.teamId = team?.id; b.groupId = lab?.id
        val media = img?.let { st.storeMedia(it) }
        b.imageUrl = media?.let { st.mediaUrl(it) }
        val biz = st.customers.values.filter { it.businessId == u.businessId && !it.blocked }
        val targets: List<Customer> = when (audience) {
            "my_customers" -> biz.filter { it.staffId == u.id }
            "all_customers" -> if (owner) biz else fail(403, "Only the owner can message all customers.")
            "team_customers" -> (team ?: invalid("team_id", "Choose a team.")).let { t ->
                if (!owner && u.id !in t.members) fail(403, "You are not in this team.")
                biz.filter { it.staffId in t.members }
            }
            "group" -> (lab ?: invalid("group_id", "Choose a label.")).let { l -> biz.filter { l.id in it.labels && (owner || it.staffId == u.id) } }
            "team_staff", "staff" -> {
                if (!owner) fail(403, "Only the owner can message a team.")
                b.staffIds = if (audience == "staff") st.staffOf(u.businessId).filter { it.approval == "approved" }.map { it.id }
                    else (team ?: invalid("team_id", "Choose a team.")).members.toList()
                emptyList()
            }
            else -> invalid("audience", "Choose who gets the broadcast.")
        }
        val full = listOfNotNull(b.title, text).joinToString("\n\n")
        for (cu in targets) {
            val c = st.convOfCustomer(cu)
            val m = st.staffMsg(c, u, if (media != null) "image" else "text").also { it.body = full; it.media = media; it.isAuto = true }
            st.postDirect(c, m)
        }
        val toStaff = audience == "team_staff" || audience == "staff"
        if (toStaff && b.sendPush) st.push(b.staffIds, mapOf("type" to "broadcast", "title" to (b.title ?: "Announcement"),
            "body" to text, "image_url" to (b.imageUrl ?: "")))
        b.recipients = if (toStaff) b.staffIds.size else targets.size
        b.label = st.audienceLabel(audience, b.teamId, b.groupId)
        st.broadcasts += b
        jo("broadcast" to st.broadcastJson(b))
    }
}
