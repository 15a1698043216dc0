// Stand-in for the app's backend server, for tests and local runs; not the real server.
// Routes: group chats (members, messages, privacy, invites, join requests) and the staff directory.
package stubs

import org.json.JSONObject

const val MAX_GROUP_MEMBERS = 256

fun State.inviteJson(g: Group) = jo(
    "enabled" to g.inviteEnabled, "token" to g.inviteToken, "url" to "$root/g/${g.inviteToken}", "qr_url" to "$root/g/${g.inviteToken}",
    "join_approval" to g.joinApproval, "reset_at" to iso(g.inviteResetAt),
)

fun State.joinReqJson(r: JoinReq) = jo(
    "id" to r.id, "status" to r.status, "created_at" to iso(r.createdAt),
    "customer" to customers[r.customerId]?.let { jo("id" to it.id, "display_name" to displayName(it), "avatar_url" to it.avatarUrl, "country_code" to it.countryCode) },
)

/** Adds staff and customers to a group; returns who was added and who was skipped (with a reason). */
fun State.addMembers(g: Group, by: User, userIds: List<Long>, customerIds: List<Long>, via: String = "added"): Pair<List<Member>, List<JSONObject>> {
    val added = mutableListOf<Member>()
    val skipped = mutableListOf<JSONObject>()
    val from = (g.msgs.lastOrNull()?.id ?: 0) + 1
    fun add(kind: String, uid: Long?, cid: Long?, problem: String?) {
        val had = active(g).firstOrNull { it.userId == uid && it.customerId == cid }
        val reason = problem ?: if (had != null) "already_member" else if (active(g).size >= MAX_GROUP_MEMBERS) "limit" else null
        if (reason != null) { skipped += jo("key" to had?.key, "reason" to reason); return }
        val m = Member(nid(), kind, uid, cid).also { it.addedByName = by.name; it.joinedVia = via; if (!g.historyVisible) it.visibleFrom = from }
        g.members += m
        added += m
    }
    for (id in userIds) {
        val u = users[id]
        add("staff", id, null, if (u == null || u.businessId != g.businessId || u.role == "admin" || !u.isActive || u.approval != "approved") "not_found" else null)
    }
    for (id in customerIds) {
        val c = customers[id]
        add("customer", null, id, when { c == null || c.businessId != g.businessId -> "not_found"; c.blocked -> "blocked"; else -> null })
    }
    if (added.isNotEmpty()) {
        sysMsg(g, "added", "${by.name} added ${added.joinToString(", ") { memberName(it) }}", keyOfUser(g, by.id), added.map { it.key })
        emit(added.mapNotNull { it.userId }, "group.added") { jo("chat" to groupItem(g, it)) }
        announceMembers(g)
    }
    return added to skipped
}

fun Routes.groupRoutes() {
    fun Ctx.grp(): Group = st.groups[id()]?.takeIf { it.businessId == user.businessId && !it.deleted } ?: notFound()
    fun Ctx.memberOf(g: Group): Member = st.member(g, user) ?: fail(403, "You are not in this group.")
    fun Ctx.adminOf(g: Group) { if (!st.isGroupAdmin(g, user)) fail(403, "Only group admins can do this.") }
    fun Ctx.gm(g: Group): Msg = g.msgs.firstOrNull { it.id == id("mid") } ?: notFound()
    /** Messages the caller may read: members from their visible point; the owner all, unless chats are private. */
    fun Ctx.readable(g: Group): List<Msg> {
        val m = st.member(g, user)
        if (m != null) return g.msgs.filter { it.id >= m.visibleFrom }
        if (st.isOwnerOf(g, user) && st.businesses[g.businessId]?.chatPrivacy != true) return g.msgs
        if (st.isOwnerOf(g, user)) return emptyList()
        notFound()
    }
    fun State.viewerChanged(g: Group, u: User) = emit(listOf(u.id), "group.viewer") { jo("group_id" to g.id, "viewer" to viewerJson(g, it)) }

    get("/group-chats") {
        val t = q("q")?.trim()?.lowercase()
        val list = st.myGroups(user).filter { t.isNullOrEmpty() || it.name.lowercase().contains(t) }.sortedByDescending { st.groupSortAt(it) }
        val (pg, more) = list.paged(page())
        jo("groups" to ja(pg.map { st.groupItem(it, user) }), "has_more" to more)
    }
    post("/group-chats") {
        val u = user
        if (!st.settingOn(u.businessId, "groups_enabled")) fail(403, "The owner has turned group chats off.", "groups_disabled")
        if (!u.canCreateGroups) fail(403, "The owner has not allowed you to create groups.", "groups_not_allowed")
        val name = body.s("name")?.trim().orEmpty()
        if (name.isEmpty()) invalid("name", "This is required.")
        val desc = body.s("description")?.trim()?.ifEmpty { null }
        val g = Group(st.nid(), u.businessId, name)
        g.description = desc; g.createdById = u.id
        st.applyPreset(g, body.s("preset") ?: "group")
        body.b("join_approval")?.let { g.joinApproval = it }
        body.b("history_visible")?.let { g.historyVisible = it }
        g.members += Member(st.nid(), "staff", u.id, null).also { it.role = "admin"; it.isCreator = true; it.joinedVia = "created" }
        st.groups[g.id] = g
        st.sysMsg(g, "created", "${u.name} created the group", st.keyOfUser(g, u.id), emptyList())
        val (_, skipped) = st.addMembers(g, u, body.longs("user_ids").filter { it != u.id }, body.longs("customer_ids"))
        jo("group" to st.groupJson(g), "viewer" to st.viewerJson(g, u), "chat" to st.groupItem(g, u), "skipped" to ja(skipped))
    }
    get("/group-chats/{id}") {
        val g = grp()
        val list = readable(g)
        val (msgs, more, _) = pageMsgs(list)
        val admin = st.isGroupAdmin(g, user)
        jo("group" to st.groupJson(g), "viewer" to st.viewerJson(g, user), "pinned" to st.pinsJson(list, g),
            "messages" to ja(msgs.map { st.gmsgJson(it, g, user) }), "has_more" to more,
            "members_preview" to ja(st.active(g).take(8).map { st.memberJson(g, it) }), "invite" to if (admin) st.inviteJson(g) else null,
            "quick_replies" to ja(st.quickReplies.filter { it.userId == user.id }.map { jo("id" to it.id, "text" to it.text) }),
            "hidden" to (st.member(g, user) == null && list.isEmpty() && g.msgs.isNotEmpty()))
    }
    patch("/group-chats/{id}") {
        val g = grp()
        adminOf(g)
        body.s("name")?.let { n ->
            if (n.isBlank()) invalid("name", "This is required.")
            if (n.trim() != g.name) { g.name = n.trim(); st.sysMsg(g, "renamed", "${user.name} renamed the group to ${g.name}", st.keyOfUser(g, user.id), emptyList()) }
        }
        body.s("description")?.let { d ->
            g.description = d.trim().ifEmpty { null }
        }
        st.announceGroup(g)
        jo("group" to st.groupJson(g))
    }
    delete("/group-chats/{id}") {
        val g = grp()
        if (st.member(g, user)?.isCreator != true && !st.isOwnerOf(g, user)) fail(403, "Only the creator or the owner can delete this group.")
        val staff = st.staffMemberIds(g)
        g.deleted = true
        st.emit(staff, "group.removed") { jo("group_id" to g.id, "reason" to "deleted", "name" to g.name) }
        st.announceGroup(g)
        jo("ok" to true)
    }
    get("/group-chats/{id}/messages") {
        val g = grp()
        val (list, more, after) = pageMsgs(readable(g))
        jo("messages" to ja(list.map { st.gmsgJson(it, g, user) }), "has_more" to more, "has_more_after" to after)
    }
    post("/group-chats/{id}/messages") {
        val g = grp()
        val me = memberOf(g)
        if (g.sendPolicy == "admins" && !st.isGroupAdmin(g, user)) fail(403, "Only admins can send messages here.")
        val uid = body.s("client_uid")
        g.msgs.firstOrNull { uid != null && it.clientUid == uid }?.let { return@post jo("message" to st.gmsgJson(it, g, user)) }
        val m = Msg(st.nid(), 0, g.id, body.s("type") ?: "text").also { it.senderKey = me.key; it.senderType = "staff"; it.clientUid = uid }
        m.replyTo = body.l("reply_to_id")?.takeIf { r -> g.msgs.any { it.id == r } }
        fillMsg(m, g.businessId)
        val keys = st.active(g).map { it.key }.toSet()
        m.mentions = body.strings("mention_keys").filter { it in keys }.distinct().take(20)
        st.postGroup(g, m)
        jo("message" to st.gmsgJson(m, g, user))
    }
    patch("/group-chats/{id}/messages/{mid}") {
        val g = grp()
        val me = memberOf(g)
        val m = gm(g)
        if (m.senderKey != me.key || m.deleted || m.type != "text") fail(403, "You can only edit your own text messages.")
        val t = body.s("body")
        if (t.isNullOrBlank()) invalid("body", "Type a message.")
        m.body = t; m.editedAt = now()
        st.emit(st.staffMemberIds(g), "group.message.updated") { jo("group_id" to g.id, "message" to st.gmsgJson(m, g, it)) }
        jo("message" to st.gmsgJson(m, g, user))
    }
    delete("/group-chats/{id}/messages/{mid}") {
        val g = grp()
        val me = memberOf(g)
        val m = gm(g)
        val own = m.senderKey == me.key
        if (!own && !st.isGroupAdmin(g, user)) fail(403, "You can only delete your own messages.")
        if (!m.deleted) {
            m.deleted = true; m.deletedBy = if (own) "sender" else "admin"; m.pinnedAt = null
            st.emit(st.staffMemberIds(g), "group.message.deleted") {
                jo("group_id" to g.id, "message_id" to m.id, "last_message" to g.msgs.lastOrNull()?.let { l -> st.groupLast(g, l) })
            }
        }
        jo("message" to st.gmsgJson(m, g, user))
    }
    post("/group-chats/{id}/messages/{mid}/reaction") {
        val g = grp()
        val me = memberOf(g)
        val m = gm(g)
        if (m.deleted || m.type == "system") fail(422, "This message can't get reactions.")
        val e = body.s("emoji")?.takeIf { it.isNotEmpty() }
        if (e == null) m.reactions.remove(me.key) else m.reactions[me.key] = e
        st.emit(st.staffMemberIds(g), "group.message.updated") { jo("group_id" to g.id, "message" to st.gmsgJson(m, g, it)) }
        jo("message" to st.gmsgJson(m, g, user))
    }
    post("/group-chats/{id}/messages/{mid}/pin") {
        val g = grp()
        adminOf(g)
        val m = gm(g)
        if (m.deleted) fail(422, "A deleted message can't be pinned.")
        m.pinnedAt = if (body.b("pinned") == true) now() else null
        st.emit(st.staffMemberIds(g), "group.message.updated") { jo("group_id" to g.id, "message" to st.gmsgJson(m, g, it)) }
        jo("pinned" to st.pinsJson(readable(g), g))
    }
    get("/group-chats/{id}/messages/{mid}/receipts") {
        val g = grp()
        memberOf(g)
        val m = gm(g)
        val others = st.active(g).filter { it.key != m.senderKey }
        val read = others.filter { it.lastRead >= m.id }
        jo("receipts" to jo("message_id" to m.id, "read_count" to read.size, "total" to others.size,
            "read_by" to ja(read.map { st.memberJson(g, it) }), "partial" to false))
    }
    get("/group-chats/{id}/pins") { val g = grp(); jo("pinned" to st.pinsJson(readable(g), g)) }
    post("/group-chats/{id}/read") {
        val g = grp()
        val me = memberOf(g)
        val upTo = (body.l("up_to_id") ?: 0).coerceAtMost(g.msgs.lastOrNull()?.id ?: 0)
        if (upTo > me.lastRead) {
            me.lastRead = upTo
            st.viewerChanged(g, user)
        }
        jo("viewer" to st.viewerJson(g, user))
    }
    post("/group-chats/{id}/typing") {
        val g = grp()
        val me = memberOf(g)
        st.emit(st.staffMemberIds(g) - user.id, "group.typing") { jo("group_id" to g.id, "state" to (body.s("state") ?: "start"), "member" to st.memberJson(g, me)) }
        jo("ok" to true)
    }
    post("/group-chats/{id}/mute") {
        val g = grp()
        memberOf(g).mutedUntil = st.muteUntil(body.s("duration"))
        st.viewerChanged(g, user)
        jo("viewer" to st.viewerJson(g, user))
    }
    post("/group-chats/{id}/pin-chat") {
        val g = grp()
        memberOf(g).pinned = body.b("pinned") == true
        st.viewerChanged(g, user)
        jo("viewer" to st.viewerJson(g, user))
    }
    post("/group-chats/{id}/photo") {
        val g = grp()
        adminOf(g)
        val f = file("photo") ?: invalid("photo", "Choose a photo.")
        if (f.type?.startsWith("image/") != true) invalid("photo", "The photo must be an image.")
        g.avatarUrl = st.mediaUrl(st.storeMedia(f))
        st.announceGroup(g)
        jo("group" to st.groupJson(g))
    }
    delete("/group-chats/{id}/photo") {
        val g = grp()
        adminOf(g)
        g.avatarUrl = null
        st.announceGroup(g)
        jo("group" to st.groupJson(g))
    }
    put("/group-chats/{id}/privacy") {
        val g = grp()
        adminOf(g)
        val t = Group(0, 0, "").also {
            it.membersVisible = g.membersVisible; it.sendPolicy = g.sendPolicy; it.joinApproval = g.joinApproval
            it.inviteEnabled = g.inviteEnabled; it.historyVisible = g.historyVisible
        }
        body.s("preset")?.let { p ->
            if (p !in setOf("group", "private", "channel", "custom")) invalid("preset", "Choose a preset.")
            if (p != "custom") st.applyPreset(t, p)
        }
        body.b("members_visible")?.let { t.membersVisible = it }
        body.s("send_policy")?.let { if (it != "all" && it != "admins") invalid("send_policy", "Use all or admins."); t.sendPolicy = it }
        body.b("join_approval")?.let { t.joinApproval = it }
        body.b("invite_enabled")?.let { t.inviteEnabled = it }
        body.b("history_visible")?.let { t.historyVisible = it }
        if (!g.membersVisible && t.membersVisible && body.b("confirm_reveal") != true)
            fail(409, "Members will see each other. Confirm to go on.", "confirm_reveal")
        val changed = st.privacyJson(t).toString() != st.privacyJson(g).toString()
        g.membersVisible = t.membersVisible; g.sendPolicy = t.sendPolicy; g.joinApproval = t.joinApproval
        g.inviteEnabled = t.inviteEnabled; g.historyVisible = t.historyVisible
        if (changed) {
            g.privacyVersion++
            st.sysMsg(g, "privacy", "${user.name} changed the group settings", st.keyOfUser(g, user.id), emptyList())
            st.announceGroup(g)
        }
        jo("group" to st.groupJson(g))
    }
    get("/group-chats/{id}/members") {
        val g = grp()
        if (st.member(g, user) == null && !st.isOwnerOf(g, user)) fail(403, "You are not in this group.")
        val t = q("q")?.trim()?.lowercase()
        val act = st.active(g)
        val list = act.filter { t.isNullOrEmpty() || st.memberName(it).lowercase().contains(t) }
            .sortedWith(compareByDescending<Member> { it.isCreator }.thenByDescending { it.role == "admin" }.thenByDescending { it.kind == "staff" })
        val (pg, more) = list.paged(page(), 30)
        jo("members" to ja(pg.map { st.memberJson(g, it) }), "has_more" to more,
            "counts" to jo("total" to act.size, "admins" to act.count { it.role == "admin" }, "staff" to act.count { it.kind == "staff" },
                "customers" to act.count { it.kind == "customer" }))
    }
    post("/group-chats/{id}/members") {
        val g = grp()
        adminOf(g)
        val users = body.longs("user_ids")
        val custs = body.longs("customer_ids")
        if (users.isEmpty() && custs.isEmpty()) invalid("members", "Choose people to add.")
        val (added, skipped) = st.addMembers(g, user, users, custs)
        jo("group" to st.groupJson(g), "added" to ja(added.map { st.memberJson(g, it) }), "skipped" to ja(skipped))
    }
    delete("/group-chats/{id}/members/{key}") {
        val g = grp()
        adminOf(g)
        val m = st.memberByKey(g, params["key"]!!)?.takeIf { it.active } ?: notFound("This member is not in the group.")
        if (m.isCreator) fail(403, "The group's creator can't be removed.")
        m.active = false
        st.sysMsg(g, "removed", "${user.name} removed ${st.memberName(m)}", st.keyOfUser(g, user.id), listOf(m.key))
        m.userId?.let { uid -> st.emit(listOf(uid), "group.removed") { jo("group_id" to g.id, "reason" to "removed", "name" to g.name) } }
        st.announceMembers(g)
        jo("group" to st.groupJson(g))
    }
    post("/group-chats/{id}/members/{key}/role") {
        val g = grp()
        adminOf(g)
        val m = st.memberByKey(g, params["key"]!!)?.takeIf { it.active } ?: notFound("This member is not in the group.")
        val role = body.s("role")
        if (role != "admin" && role != "member") invalid("role", "Use admin or member.")
        if (m.isCreator && role != "admin") fail(403, "The group's creator stays an admin.")
        if (role == "admin" && m.kind != "staff") fail(422, "Only staff can be admins.")
        m.role = role
        st.announceMembers(g)
        m.userId?.let { uid -> st.users[uid]?.let { st.viewerChanged(g, it) } }
        jo("member" to st.memberJson(g, m))
    }
    post("/group-chats/{id}/leave") {
        val g = grp()
        val m = memberOf(g)
        m.active = false
        if (m.role == "admin" && st.active(g).none { it.role == "admin" })
            st.active(g).firstOrNull { it.kind == "staff" }?.role = "admin"
        st.sysMsg(g, "left", "${user.name} left", m.key, emptyList())
        st.emit(listOf(user.id), "group.removed") { jo("group_id" to g.id, "reason" to "left", "name" to g.name) }
        st.announceMembers(g)
        jo("ok" to true)
    }
    get("/group-chats/{id}/invite") { val g = grp(); adminOf(g); jo("invite" to st.inviteJson(g)) }
    post("/group-chats/{id}/invite/reset") {
        val g = grp()
        adminOf(g)
        g.inviteToken = randomCode(10); g.inviteResetAt = now()
        jo("invite" to st.inviteJson(g))
    }
    get("/group-chats/{id}/requests") {
        val g = grp()
        adminOf(g)
        val status = q("status") ?: "pending"
        jo("requests" to ja(st.joinReqs.filter { it.groupId == g.id && (status == "all" || it.status == status) }.map { st.joinReqJson(it) }),
            "pending_count" to st.pendingJoin(g))
    }
    post("/group-chats/{id}/requests/{rid}") {
        val g = grp()
        adminOf(g)
        val r = st.joinReqs.firstOrNull { it.groupId == g.id && it.id == id("rid") } ?: notFound()
        if (r.status != "pending") fail(409, "This request was already handled.")
        when (body.s("action")) {
            "approve" -> { r.status = "approved"; st.addMembers(g, user, emptyList(), listOf(r.customerId), "request") }
            "reject" -> r.status = "rejected"
            else -> invalid("action", "Use approve or reject.")
        }
        st.emit(st.active(g).filter { it.role == "admin" }.mapNotNull { it.userId }, "group.join_request") {
            jo("group_id" to g.id, "pending_count" to st.pendingJoin(g))
        }
        jo("request" to st.joinReqJson(r))
    }
    get("/group-chats/{id}/media") { val g = grp(); gallery(readable(g), g) }
    get("/group-chats/{id}/search") {
        val g = grp()
        val t = q("q")?.trim()?.lowercase().orEmpty()
        val list = if (t.isEmpty()) emptyList() else readable(g).filter { !it.deleted && it.body?.lowercase()?.contains(t) == true }.reversed()
        jo("messages" to ja(list.map { st.gmsgJson(it, g, user) }))
    }
    post("/group-chats/{id}/report") {
        val g = grp()
        memberOf(g)
        val reason = body.s("reason") ?: invalid("reason", "Choose a reason.")
        val mid = body.l("message_id")?.takeIf { id -> g.msgs.any { it.id == id } }
        if (st.reports.any { it.groupId == g.id && it.reporterId == user.id && it.groupMessageId == mid && it.status == "open" })
            return@post jo("duplicate" to true)
        val r = Report(st.nid(), g.businessId, "group").also {
            it.reason = reason; it.details = body.s("details")?.trim()?.ifEmpty { null }; it.groupId = g.id; it.groupMessageId = mid
            it.reporterId = user.id; it.staffId = user.id
            it.customerId = mid?.let { id -> g.msgs.first { m -> m.id == id }.senderKey }?.let { k -> st.memberByKey(g, k)?.customerId }
        }
        st.reports += r
        st.reportCreated(r)
        jo("duplicate" to false)
    }
    get("/staff-directory") {
        val t = q("q")?.trim()?.lowercase()
        val list = st.bizUsers(user.businessId).filter {
            it.id != user.id && it.isActive && it.approval == "approved" && (t.isNullOrEmpty() || it.name.lowercase().contains(t))
        }
        jo("staff" to ja(list.map { jo("id" to it.id, "name" to it.name, "avatar_url" to it.avatarUrl, "online" to it.online, "verified" to it.verified, "role" to it.role) }))
    }
}
