// Stand-in for the app's backend server, for tests and local runs; not the real server.
// Routes: sign-in, /me and the own profile, sync and realtime auth, devices and push test,
// join link, own subscription, slug / link / social, updates, calls, stats, announcements.
package stubs

import java.time.ZoneOffset
import java.util.UUID
import org.json.JSONObject

private val PLATFORMS = listOf(
    "facebook" to "Facebook", "instagram" to "Instagram", "telegram" to "Telegram", "whatsapp" to "WhatsApp",
    "tiktok" to "TikTok", "youtube" to "YouTube", "x" to "X", "linkedin" to "LinkedIn", "website" to "Website",
)
private val SLUG = Regex("^[a-z0-9]+(-[a-z0-9]+)*$")

fun State.signIn(u: User, b: JSONObject): JSONObject {
    val token = UUID.randomUUID().toString().replace("-", "") + randomCode(8)
    sessions[token] = u.id
    u.lastActiveAt = now()
    return meJson(u).put("token", token)
}

fun State.meJson(u: User) = jo(
    "user" to userJson(u), "settings" to appSettings(u), "account" to accountJson(u),
    "realtime" to if (u.role == "admin") null else realtimeJson(), "release" to latestRelease()?.let { releaseJson(it) },
)

fun State.person(id: Long?) = id?.let { users[it] }?.let { jo("id" to it.id, "name" to it.name, "avatar_url" to it.avatarUrl) }

fun State.entryJson(e: SubEntry) = jo(
    "id" to e.id, "kind" to e.kind, "user" to person(e.userId), "period_days" to e.periodDays, "amount" to e.amount,
    "currency" to e.currency, "note" to e.note, "proof_url" to e.proofUrl, "status" to e.status, "created_at" to iso(e.createdAt),
    "created_by" to person(e.createdBy), "reviewed_at" to iso(e.reviewedAt), "reviewed_by" to person(e.reviewedBy),
    "review_note" to e.reviewNote, "period_start" to e.periodStart?.toString(), "period_end" to e.periodEnd?.toString(),
)

fun State.linkJson(u: User): JSONObject {
    val s = biz(u)!!.settings
    val custom = !u.useDefaultLink
    return jo(
        "slug" to (u.slug ?: ""), "url" to linkUrl(u), "welcome_message" to u.welcome, "starters" to ja(u.starters),
        "away_message" to u.away, "use_default" to u.useDefaultLink, "can_edit" to u.canEditWelcome,
        "effective" to jo(
            "welcome" to if (custom) u.welcome.orEmpty() else s.optString("default_welcome"),
            "starters" to if (custom) ja(u.starters) else s.optJSONArray("default_starters"),
            "away" to if (custom) u.away.orEmpty() else s.optString("away_message"),
        ),
        "social_links" to socialJson(u), "social_platforms" to ja(PLATFORMS.map { jo("id" to it.first, "label" to it.second) }),
        "social_max" to 3,
    )
}

fun State.socialJson(u: User) = ja(u.social.map { (p, url) -> jo("platform" to p, "url" to url, "label" to (PLATFORMS.toMap()[p] ?: p)) })

/** Midnight (UTC) of [daysAgo] days back, in ms. */
fun dayStart(daysAgo: Long = 0) = today().minusDays(daysAgo).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()

fun State.week(list: List<Msg>) = ja((6 downTo 0).map { d ->
    val from = dayStart(d.toLong())
    jo("date" to today().minusDays(d.toLong()).toString(), "count" to list.count { it.createdAt >= from && it.createdAt < from + DAY })
})

fun State.subRequested(u: User, e: SubEntry) {
    subEntries += e
    emitOwners(u.businessId, "subscription.request", jo("pending_count" to pendingSubRequests(u.businessId)))
    push(owners(u.businessId).map { it.id }, mapOf("type" to "subscription_request", "title" to "Subscription request",
        "body" to "${u.name} sent a payment.", "request_id" to "${e.id}", "user_id" to "${u.id}", "tab" to "requests"))
}

fun State.slugProblem(u: User, slug: String): String? = when {
    slug.length !in 3..40 || !SLUG.matches(slug) -> "Use 3 to 40 letters, digits and single dashes."
    users.values.any { it.id != u.id && (it.slug == slug || it.aliases.any { a -> a.first == slug && a.second > now() }) } -> "This link is taken."
    else -> null
}

fun Routes.accountRoutes() {
    post("/auth/login", Access.PUBLIC) {
        val email = body.s("email")?.trim().orEmpty()
        val pw = body.s("password").orEmpty()
        if (email.isEmpty()) invalid("email", "Enter your email.")
        if (pw.isEmpty()) invalid("password", "Enter your password.")
        val u = st.users.values.firstOrNull { it.email.equals(email, true) && it.password == pw } ?: fail(401, "Wrong email or password.")
        st.accountBlock(u)?.let { fail(403, it.second, it.first) }
        st.signIn(u, body)
    }
    post("/auth/logout", Access.USER) {
        st.sessions.remove(req.getHeader("Authorization")!!.removePrefix("Bearer ").trim())
        JSONObject()
    }
    get("/me", Access.USER) { st.meJson(user) }
    put("/me/profile", Access.USER) {
        val u = user
        body.s("name")?.let { n ->
            if (n.isBlank()) invalid("name", "Enter your name.")
            u.name = n.trim()
        }
        body.s("password")?.let { pw ->
            if (body.s("current_password") != u.password) invalid("current_password", "The current password is wrong.")
            if (pw.length < 8) invalid("password", "Use at least 8 characters.")
            u.password = pw
            val mine = req.getHeader("Authorization")!!.removePrefix("Bearer ").trim()
            st.sessions.filter { it.value == u.id && it.key != mine }.keys.forEach { st.sessions.remove(it); st.revoked[it] = "token_revoked" }
        }
        jo("user" to st.userJson(u))
    }
    post("/me/avatar", Access.USER) {
        val f = file("avatar") ?: invalid("avatar", "Choose a photo.")
        if (f.type?.startsWith("image/") != true) invalid("avatar", "The photo must be an image.")
        user.avatarUrl = st.mediaUrl(st.storeMedia(f))
        jo("user" to st.userJson(user))
    }
    put("/me/status") {
        user.online = body.b("online") ?: invalid("online", "Say online true or false.")
        jo("user" to st.userJson(user))
    }
    get("/sync", Access.APP) { st.sync(user, qLong("since") ?: 0) }
    post("/realtime/auth", Access.APP) {
        val sid = body.s("socket_id") ?: invalid("socket_id", "socket_id is required.")
        val ch = body.s("channel_name").orEmpty()
        val ok = ch == "private-user.${user.id}" || (user.role == "owner" && ch == "private-business.${user.businessId}.owners")
        if (!ok) fail(403, "You may not listen on $ch.")
        jo("auth" to st.sockets.auth(sid, ch))
    }

    // devices
    post("/devices", Access.USER) {
        val token = body.s("fcm_token")?.takeIf { it.isNotBlank() } ?: invalid("fcm_token", "fcm_token is required.")
        val d = st.devices.getOrPut(token) { Device(token, user.id) }
        d.userId = user.id; d.muted = body.longs("muted_conversations").toSet()
        d.channelId = body.s("channel_id"); d.quietHours = body.optJSONObject("quiet_hours")
        body.i("app_version_code")?.let { user.appVersionCode = it }
        jo("ok" to true)
    }
    delete("/devices", Access.USER) {
        body.s("fcm_token")?.let { t -> if (st.devices[t]?.userId == user.id) st.devices.remove(t) }
        jo("ok" to true)
    }
    post("/push/test", Access.USER) {
        val mine = st.devices.values.filter { it.userId == user.id }
        val token = body.s("fcm_token")
        st.push(listOf(user.id), mapOf("type" to "test", "title" to "Test notification", "body" to "Notifications work."))
        jo("fcm_configured" to true, "devices" to mine.size, "this_device_registered" to token?.let { t -> mine.any { it.token == t } },
            "sent" to mine.size, "failed" to 0)
    }

    // join link
    fun Ctx.joinBiz(): Business = st.businesses.values.firstOrNull { it.joinCode.equals(params["code"], true) && it.joinEnabled && it.isActive }
        ?: fail(404, "This join link is not valid.", "join_invalid")
    get("/join/{code}", Access.PUBLIC) {
        val b = joinBiz()
        jo("join" to jo("business_name" to b.name, "owner_name" to st.users[b.ownerId]?.name))
    }
    post("/join/{code}", Access.PUBLIC) {
        val b = joinBiz()
        val name = body.s("name")?.trim().orEmpty()
        val email = body.s("email")?.trim().orEmpty()
        val pw = body.s("password").orEmpty()
        if (name.isEmpty()) invalid("name", "Enter your name.")
        if (!email.contains('@')) invalid("email", "Enter a valid email.")
        if (st.users.values.any { it.email.equals(email, true) }) invalid("email", "This email is already in use.")
        if (pw.length < 8) invalid("password", "Use at least 8 characters.")
        val u = User(st.nid(), b.id, "staff", name, email, pw).also { it.approval = "pending"; it.joinedVia = "link"; it.canCreateGroups = false }
        st.users[u.id] = u
        st.emitOwners(b.id, "staff.join_request", jo("pending_count" to st.pendingApplicants(b.id)))
        st.push(st.owners(b.id).map { it.id }, mapOf("type" to "staff_join_request", "title" to "New staff request",
            "body" to "$name wants to join.", "user_id" to "${u.id}", "tab" to "requests"))
        st.signIn(u, body)
    }

    // own subscription
    get("/me/subscription", Access.APP) { jo("subscription" to st.subscriptionJson(user)) }
    get("/me/subscription/history", Access.APP) {
        val (list, more) = st.subEntries.filter { it.userId == user.id }.sortedByDescending { it.id }.paged(page())
        jo("requests" to ja(list.map { st.entryJson(it) }), "pending_count" to if (st.pendingSub(user) != null) 1 else 0, "has_more" to more)
    }
    post("/me/subscription/requests", Access.APP) {
        val u = user
        if (u.role != "staff") fail(403, "Only staff members pay for a subscription.")
        if (!st.subOn(u.businessId)) fail(409, "Subscriptions are turned off.", "subscription_disabled")
        if (st.pendingSub(u) != null) fail(409, "You already have a request waiting.", "request_pending")
        val note = body.s("note")?.trim()?.ifEmpty { null }
        val proof = file("proof")
        if (proof != null && proof.type?.startsWith("image/") != true) invalid("proof", "The proof must be an image.")
        val s = st.biz(u)!!.sub
        val e = SubEntry(st.nid(), u.id, "request").also {
            it.note = note; it.periodDays = s.optInt("period_days", 30); it.amount = (s.opt("amount") as? Number)?.toDouble()
            it.currency = s.s("currency"); it.proofUrl = proof?.let { p -> st.mediaUrl(st.storeMedia(p)) }; it.createdBy = u.id
        }
        st.subRequested(u, e)
        jo("request" to st.entryJson(e), "subscription" to st.subscriptionJson(u))
    }
    post("/me/subscription/requests/{id}/cancel", Access.APP) {
        val e = st.subEntries.firstOrNull { it.id == id() && it.userId == user.id && it.status == "pending" } ?: notFound("This request was already handled.")
        e.status = "cancelled"; e.reviewedAt = now()
        st.emitOwners(user.businessId, "subscription.request_handled", jo("pending_count" to st.pendingSubRequests(user.businessId)))
        jo("request" to st.entryJson(e), "subscription" to st.subscriptionJson(user))
    }

    // slug, link, social
    get("/me/slug") {
        val u = user
        val next = st.slugNextChange(u)
        jo("slug" to (u.slug ?: ""), "url" to st.linkUrl(u), "can_change" to (u.canChangeSlug && next == null),
            "reason" to when { !u.canChangeSlug -> "The owner has locked your link."; next != null -> "You can change your link again later."; else -> null },
            "cooldown_days" to ((st.setting(u.businessId, "slug_cooldown_days") as? Number)?.toInt() ?: 7), "next_change_at" to iso(next),
            "aliases" to ja(u.aliases.filter { it.second > now() }.map { jo("slug" to it.first, "expires_at" to iso(it.second)) }))
    }
    get("/me/slug/check") {
        val slug = q("slug")?.trim()?.lowercase().orEmpty()
        val problem = st.slugProblem(user, slug)
        jo("available" to (problem == null), "normalized" to slug, "message" to (problem ?: if (slug == user.slug) "This is your current link." else null))
    }
    put("/me/slug") {
        val u = user
        val slug = body.s("slug")?.trim()?.lowercase().orEmpty()
        st.slugProblem(u, slug)?.let { invalid("slug", it) }
        if (slug != u.slug) {
            if (!u.canChangeSlug || st.slugNextChange(u) != null) fail(403, "You can't change your link right now.")
            u.slug?.let { u.aliases += it to now() + 30 * DAY }
            u.slug = slug; u.slugChangedAt = now()
        }
        jo("user" to st.userJson(u))
    }
    get("/staff/me/link") { st.linkJson(user) }
    put("/staff/me/link") {
        val u = user
        if (!u.canEditWelcome) fail(403, "The owner has locked your messages.")
        val useDefault = body.b("use_default") ?: true
        if (!useDefault) {
            val starters = body.strings("starters").map { it.trim() }.filter { it.isNotEmpty() }
            if (starters.size > 6) invalid("starters", "Use at most 6 starters.")
            u.welcome = body.s("welcome_message")?.trim(); u.away = body.s("away_message")?.trim(); u.starters = starters
        }
        u.useDefaultLink = useDefault
        st.linkJson(u)
    }
    put("/me/social") {
        val a = body.optJSONArray("links") ?: invalid("links", "links is required.")
        if (a.length() > 3) invalid("links", "Add at most 3 links.")
        val out = (0 until a.length()).map { i ->
            val o = a.optJSONObject(i) ?: JSONObject()
            val p = o.s("platform").orEmpty()
            val url = o.s("url")?.trim().orEmpty()
            if (PLATFORMS.none { it.first == p }) invalid("links.$i.platform", "Choose a platform.")
            if (!url.startsWith("https://") || url.length < 12) invalid("links.$i.url", "Enter a full https:// link.")
            p to url
        }
        user.social = out
        jo("social_links" to st.socialJson(user))
    }

    // updates
    get("/app/latest", Access.USER) { jo("release" to st.latestRelease()?.let { st.releaseJson(it) }) }
    get("/app/download/{id}", Access.USER) {
        val r = st.releases.firstOrNull { it.id == id() } ?: notFound()
        bytes("application/vnd.android.package-archive", r.bytes)
    }

    // calls
    fun Ctx.myCall(): CallRec = st.calls[id()]?.takeIf { it.staffId == user.id } ?: notFound()
    fun Ctx.ticket(c: CallRec): JSONObject {
        val t = randomCode(24)
        c.tickets += t
        return jo("url" to "${st.root}/call/${c.id}?ticket=$t", "call" to st.callJson(c, user))
    }
    post("/calls/ticket") {
        body.l("call_id")?.let { cid ->
            val c = st.calls[cid]?.takeIf { it.staffId == user.id } ?: notFound()
            if (!c.live) fail(410, "This call has ended.", "call_ended")
            return@post ticket(c)
        }
        val conv = st.convFor(user, body.l("conversation_id") ?: invalid("conversation_id", "Choose a chat."))
        if (conv.staffId != user.id) fail(403, "Only the customer's staff member can call.")
        if (!user.canCall || !st.settingOn(user.businessId, "calls_enabled")) fail(403, "Calls are turned off.", "calls_disabled")
        if (st.calls.values.any { it.staffId == user.id && it.live }) fail(409, "You are already in a call.", "busy")
        ticket(st.newCall(conv, body.s("kind") ?: "voice", false))
    }
    get("/calls/active") {
        jo("call" to st.calls.values.lastOrNull { it.staffId == user.id && it.live }?.let { st.callJson(it, user) })
    }
    get("/calls/{id}") { jo("call" to st.callJson(myCall(), user)) }
    post("/calls/{id}/pickup") {
        val c = myCall()
        if (c.status == "ringing" && c.fromCustomer) {
            c.status = "answered"; c.pickedUp = true; c.answeredAt = now()
            st.emit(listOf(c.staffId), "call.answered") { jo("call" to st.callJson(c, it)) }
        }
        jo("call" to st.callJson(c, user))
    }
    post("/calls/{id}/decline") {
        val c = myCall()
        if (c.status == "ringing") st.endCall(c, if (c.fromCustomer) "declined" else "cancelled", body.s("reason") ?: "declined")
        jo("call" to st.callJson(c, user))
    }
    post("/calls/{id}/end") {
        val c = myCall()
        when (c.status) {
            "answered" -> st.endCall(c, "ended", body.s("reason") ?: "hangup")
            "ringing" -> st.endCall(c, if (c.fromCustomer) "declined" else "cancelled", body.s("reason") ?: "hangup")
        }
        jo("call" to st.callJson(c, user))
    }

    // home
    get("/stats") { if (user.role == "owner") st.ownerStats(user) else st.staffStats(user) }
    get("/announcements") {
        val u = user
        val list = st.broadcasts.filter { (it.audience == "team_staff" || it.audience == "staff") && it.businessId == u.businessId && (u.role == "owner" || u.id in it.staffIds || it.userId == u.id) }
        jo("announcements" to ja(list.sortedByDescending { it.id }.take(q("limit")?.toIntOrNull() ?: 10).map {
            jo("id" to it.id, "title" to it.title, "body" to it.body, "image_url" to it.imageUrl, "created_by_name" to st.users[it.userId]?.name,
                "created_at" to iso(it.createdAt))
        }))
    }
}

fun State.staffStats(u: User): JSONObject {
    val mine = myConvs(u)
    val all = mine.flatMap { it.msgs }
    val replies = mine.mapNotNull { c ->
        val first = c.msgs.firstOrNull { it.senderType == "customer" } ?: return@mapNotNull null
        c.msgs.firstOrNull { it.senderType == "staff" && it.id > first.id }?.let { (it.createdAt - first.createdAt) / 1000 }
    }
    val rv = visibleReviews(u.id)
    return jo(
        "open_chats" to mine.count { it.status == "open" }, "unread" to mine.sumOf { unread(it, u) }, "waiting" to mine.count { waiting(it) },
        "today_messages" to all.count { it.createdAt >= dayStart() }, "avg_first_reply_seconds" to replies.takeIf { it.isNotEmpty() }?.average()?.toInt(),
        "customers" to customers.values.count { it.staffId == u.id }, "week" to week(all), "rating_avg" to ratingAvg(rv),
        "rating_count" to rv.size, "reviews_week" to rv.count { it.createdAt >= now() - 7 * DAY },
    )
}

fun State.ownerStats(u: User): JSONObject {
    val bid = u.businessId
    val all = convs.values.filter { customers[it.customerId]!!.businessId == bid }
    val msgs = all.flatMap { it.msgs }
    val staff = staffOf(bid).filter { it.approval == "approved" }
    val latest = latestRelease()
    val rv = reviews.filter { it.businessId == bid && !it.hidden }
    return jo(
        "customers" to customers.values.count { it.businessId == bid }, "staff_online" to staff.count { it.online && it.isActive },
        "staff_total" to staff.size, "open_chats" to all.count { it.status == "open" }, "unread" to visibleConvs(u).sumOf { unread(it, u) },
        "today_messages" to msgs.count { it.createdAt >= dayStart() }, "week" to week(msgs),
        "app" to jo("released_version" to latest?.versionName, "installed_staff" to staff.count { it.appVersionCode != null },
            "total_staff" to staff.size, "on_latest" to staff.count { latest != null && it.appVersionCode == latest.versionCode }),
        "attention" to ja(all.filter { waiting(it) && it.status == "open" }.sortedBy { sortAt(it) }.take(5).map { c ->
            val cu = customers[c.customerId]!!
            jo("conversation_id" to c.id, "customer_display_name" to displayName(cu), "customer_avatar_url" to cu.avatarUrl,
                "staff_name" to users[c.staffId]?.name, "waiting_minutes" to ((now() - sortAt(c)) / 60_000).toInt())
        }),
        "reports_open" to reports.count { it.businessId == bid && it.status == "open" }, "rating_avg" to ratingAvg(rv),
        "rating_count" to rv.size, "teams_count" to teams.values.count { it.businessId == bid },
        "top_staff" to ja(staff.sortedWith(compareByDescending<User> { ratingAvg(visibleReviews(it.id)) ?: 0.0 }.thenByDescending { visibleReviews(it.id).size })
            .take(5).map {
                val r = visibleReviews(it.id)
                jo("id" to it.id, "name" to it.name, "avatar_url" to it.avatarUrl, "verified" to it.verified, "rating_avg" to ratingAvg(r),
                    "rating_count" to r.size, "open_chats" to myConvs(it).count { c -> c.status == "open" })
            }),
    )
}
