// Stand-in for the app's backend server, for tests and local runs; not the real server.
// Routes: reviews, reports, and the owner's area (staff, teams, settings, releases, group
// oversight, join link, staff requests, staff subscriptions).
package stubs

import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

private val TONES = setOf("chime", "pop", "drop", "ding")
private val HHMM = Regex("^([01]\\d|2[0-3]):[0-5]\\d$")

/**
 * Checks the settings keys present in [patch] (owner settings and platform defaults share them)
 * and copies the valid ones into [out]; the first bad key answers 422.
 */
fun mergeSettings(patch: JSONObject, out: JSONObject, allowed: Set<String>) {
    fun num(k: String, min: Double, max: Double): Number? {
        if (!patch.has(k) || k !in allowed) return null
        val v = patch.opt(k) as? Number ?: invalid(k, "Enter a number.")
        if (v.toDouble() < min || v.toDouble() > max) invalid(k, "Use a value from ${min.toInt()} to ${max.toInt()}.")
        return v
    }
    val checked = JSONObject()
    for (k in listOf("allow_images", "allow_voice", "signup_prompt", "reviews_enabled", "public_install_page", "allow_files",
        "groups_enabled", "calls_enabled", "require_install_push")) {
        if (patch.has(k) && k in allowed) checked.put(k, patch.opt(k) as? Boolean ?: invalid(k, "Use true or false."))
    }
    num("max_image_mb", 1.0, 25.0)?.let { checked.put("max_image_mb", it.toInt()) }
    num("max_file_mb", 1.0, 50.0)?.let { checked.put("max_file_mb", it.toInt()) }
    num("max_voice_seconds", 5.0, 600.0)?.let { checked.put("max_voice_seconds", it.toInt()) }
    num("slug_cooldown_days", 0.0, 365.0)?.let { checked.put("slug_cooldown_days", it.toInt()) }
    num("volume", 0.0, 1.0)?.let { checked.put("volume", Math.round(it.toDouble() * 100) / 100.0) }
    patch.s("tone")?.takeIf { "tone" in allowed }?.let { if (it !in TONES) invalid("tone", "Choose a tone."); checked.put("tone", it) }
    patch.s("business_name")?.takeIf { "business_name" in allowed }?.let {
        if (it.isBlank()) invalid("business_name", "This is required.")
        checked.put("business_name", it.trim())
    }
    for (k in listOf("default_welcome", "away_message")) patch.s(k)?.takeIf { k in allowed }?.let {
        checked.put(k, it)
    }
    if (patch.has("default_starters") && "default_starters" in allowed) {
        val st = patch.strings("default_starters").map { it.trim() }.filter { it.isNotEmpty() }
        if (st.size > 6) invalid("default_starters", "Use at most 6 starters.")
        checked.put("default_starters", ja(st))
    }
    patch.optJSONObject("hours")?.takeIf { "hours" in allowed }?.let { h ->
        val tz = h.s("timezone").orEmpty()
        if (tz.isEmpty() || runCatching { ZoneId.of(tz) }.isFailure) invalid("hours.timezone", "Choose a time zone.")
        val days = h.optJSONObject("days") ?: JSONObject()
        for (d in days.keys()) {
            val o = days.optJSONObject(d) ?: invalid("hours", "Each day needs its hours.")
            if (!HHMM.matches(o.optString("open")) || !HHMM.matches(o.optString("close"))) invalid("hours", "Use HH:MM times.")
        }
        checked.put("hours", jo("enabled" to h.optBoolean("enabled"), "timezone" to tz, "days" to days))
    }
    checked.keys().forEach { out.put(it, checked.get(it)) }
}

fun State.reviewJson(r: Review) = jo(
    "id" to r.id, "rating" to r.rating, "comment" to r.comment, "hidden" to r.hidden,
    "customer" to customers[r.customerId]?.let { jo("id" to it.id, "display_name" to displayName(it), "avatar_url" to it.avatarUrl, "country_code" to it.countryCode) },
    "staff" to users[r.staffId]?.let { jo("id" to it.id, "name" to it.name, "avatar_url" to it.avatarUrl, "verified" to it.verified) },
    "created_at" to iso(r.createdAt), "updated_at" to iso(r.updatedAt),
)

fun State.reviewPage(summaryOf: List<Review>, list: List<Review>, page: Int): JSONObject {
    val (pg, more) = list.sortedByDescending { it.createdAt }.paged(page)
    val dist = JSONObject()
    for (i in 1..5) dist.put("$i", summaryOf.count { it.rating == i })
    return jo("summary" to jo("avg" to ratingAvg(summaryOf), "count" to summaryOf.size, "distribution" to dist),
        "reviews" to ja(pg.map { reviewJson(it) }), "has_more" to more)
}

fun State.reportJson(r: Report): JSONObject {
    val g = r.groupId?.let { groups[it] }
    return jo(
        "id" to r.id, "kind" to r.kind, "reporter_type" to r.reporterType, "reason" to r.reason, "details" to r.details, "status" to r.status,
        "owner_note" to r.ownerNote, "staff" to users[r.staffId]?.let { jo("id" to it.id, "name" to it.name, "avatar_url" to it.avatarUrl) },
        "customer" to customers[r.customerId]?.let { jo("id" to it.id, "display_name" to displayName(it), "avatar_url" to it.avatarUrl, "country_code" to it.countryCode) },
        "conversation_id" to r.convId, "message_id" to r.messageId, "handled_by_name" to r.handledBy, "handled_at" to iso(r.handledAt),
        "created_at" to iso(r.createdAt), "updated_at" to iso(r.updatedAt),
        "group" to g?.let { jo("id" to it.id, "name" to it.name, "deleted" to it.deleted) }, "group_message_id" to r.groupMessageId,
    )
}

fun State.reportCreated(r: Report) {
    emitOwners(r.businessId, "report.created", jo("report_id" to r.id))
    push(owners(r.businessId).map { it.id }, mapOf("type" to "report", "title" to "New report", "body" to "Reason: ${r.reason}", "report_id" to "${r.id}"))
}

fun State.teamJson(t: Team): JSONObject {
    val members = t.members.mapNotNull { users[it] }
    val rv = reviews.filter { !it.hidden && it.staffId in t.members }
    return jo(
        "id" to t.id, "name" to t.name, "color" to t.color,
        "members" to ja(members.map {
            val r = visibleReviews(it.id)
            jo("id" to it.id, "name" to it.name, "avatar_url" to it.avatarUrl, "online" to it.online, "verified" to it.verified,
                "rating_avg" to ratingAvg(r), "rating_count" to r.size)
        }),
        "customers_count" to customers.values.count { it.staffId in t.members },
        "open_chats" to convs.values.count { it.staffId in t.members && it.status == "open" },
        "rating_avg" to ratingAvg(rv), "rating_count" to rv.size,
    )
}

fun State.joinLinkJson(b: Business) = jo(
    "enabled" to b.joinEnabled, "code" to b.joinCode, "url" to "$root/join/${b.joinCode}", "qr_url" to "$root/join/${b.joinCode}",
    "reset_at" to iso(b.joinResetAt),
)

fun State.subSettingsJson(b: Business): JSONObject {
    val s = b.sub
    val staff = staffOf(b.id).filter { it.approval == "approved" }.map { subStatus(it) }
    return jo(
        "subscription" to jo("enabled" to s.optBoolean("enabled"), "amount" to s.opt("amount") as? Number, "currency" to s.optString("currency", "PKR"),
            "period_days" to s.optInt("period_days", 30), "instructions" to s.optString("instructions"), "grace_days" to s.optInt("grace_days"),
            "reminder_days" to s.optInt("reminder_days", 3)),
        "counts" to jo("active" to staff.count { it == "active" }, "grace" to staff.count { it == "grace" }, "expired" to staff.count { it == "expired" }),
    )
}

fun State.subChanged(u: User) = emit(listOf(u.id), "subscription.updated") { jo("subscription" to subscriptionJson(u), "gate" to gate(u)) }

/** Adds [days] to a staff member's paid time, from the end of the current period or from today. */
fun State.extend(u: User, days: Int, e: SubEntry) {
    val start = u.subUntil?.takeIf { !it.isBefore(today()) }?.plusDays(1) ?: today()
    e.periodStart = start; e.periodEnd = start.plusDays(days - 1L); e.periodDays = days
    u.subUntil = e.periodEnd
}

fun Routes.ownerRoutes() {
    // reviews
    get("/me/reviews") {
        val list = st.visibleReviews(user.id)
        st.reviewPage(list, list, page())
    }
    get("/owner/reviews", Access.OWNER) {
        val sid = qLong("staff_id")
        val rating = q("rating")?.toIntOrNull()
        val hidden = q("hidden") == "1"
        val mine = st.reviews.filter { it.businessId == user.businessId && (sid == null || it.staffId == sid) }
        st.reviewPage(mine.filter { !it.hidden }, mine.filter { it.hidden == hidden && (rating == null || it.rating == rating) }, page())
    }
    patch("/owner/reviews/{id}", Access.OWNER) {
        val r = st.reviews.firstOrNull { it.id == id() && it.businessId == user.businessId } ?: notFound()
        r.hidden = body.b("hidden") ?: invalid("hidden", "Use true or false.")
        r.updatedAt = now()
        st.emitOwners(r.businessId, "review.updated", jo("review_id" to r.id))
        st.emit(listOf(r.staffId), "review.updated") { jo("review_id" to r.id) }
        jo("review" to st.reviewJson(r))
    }

    // reports
    fun Ctx.report(): Report = st.reports.firstOrNull { it.id == id() && it.businessId == user.businessId } ?: notFound()
    get("/owner/reports", Access.OWNER) {
        val mine = st.reports.filter { it.businessId == user.businessId }
        val status = q("status") ?: "open"
        val t = q("q")?.trim()?.lowercase()
        val list = mine.filter { r ->
            r.status == status && (t.isNullOrEmpty() || listOfNotNull(r.reason, r.details, st.customers[r.customerId]?.let { st.displayName(it) },
                st.users[r.staffId]?.name, r.groupId?.let { st.groups[it]?.name }).any { it.lowercase().contains(t) })
        }.sortedByDescending { it.createdAt }
        val (pg, more) = list.paged(page())
        jo("reports" to ja(pg.map { st.reportJson(it) }), "has_more" to more,
            "counts" to jo(*listOf("open", "reviewing", "resolved", "dismissed").map { s -> s to mine.count { it.status == s } }.toTypedArray()))
    }
    get("/owner/reports/{id}", Access.OWNER) {
        val r = report()
        val private = st.businesses[r.businessId]!!.chatPrivacy
        val g = r.groupId?.let { st.groups[it] }
        val list: JSONArray = when {
            private -> JSONArray()
            g != null -> ja(g.msgs.filter { r.groupMessageId == null || it.id <= r.groupMessageId!! }.takeLast(30).map { st.gmsgJson(it, g, null) })
            else -> ja(r.convId?.let { st.convs[it] }?.msgs.orEmpty().filter { r.messageId == null || it.id <= r.messageId!! }.takeLast(30).map { st.msgJson(it, user) })
        }
        jo("report" to st.reportJson(r), "messages" to list, "hidden" to private)
    }
    patch("/owner/reports/{id}", Access.OWNER) {
        val r = report()
        body.s("status")?.let {
            if (it !in setOf("open", "reviewing", "resolved", "dismissed")) invalid("status", "Choose a status.")
            if (it != r.status && (it == "resolved" || it == "dismissed")) { r.handledBy = user.name; r.handledAt = now() }
            r.status = it
        }
        body.s("owner_note")?.let { r.ownerNote = it.trim().ifEmpty { null } }
        r.updatedAt = now()
        st.emitOwners(r.businessId, "report.updated", jo("report_id" to r.id))
        jo("report" to st.reportJson(r))
    }

    // staff
    fun Ctx.staff(): User = st.users[id()]?.takeIf { it.businessId == user.businessId && it.role == "staff" } ?: notFound()
    fun Ctx.setTeams(u: User, ids: List<Long>) {
        if (ids.any { st.teams[it]?.businessId != user.businessId }) invalid("team_ids", "Choose teams of this business.")
        st.teams.values.filter { it.businessId == user.businessId }.forEach { t -> t.members.remove(u.id); if (t.id in ids) t.members += u.id }
    }
    // The owner's own row comes first: the app's lists mark it and leave it out where it does not belong.
    get("/owner/staff", Access.OWNER) {
        jo("staff" to ja((st.bizUsers(user.businessId).filter { it.role == "owner" } + st.staffOf(user.businessId)).map { st.staffRowJson(it) }))
    }
    post("/owner/staff", Access.OWNER) {
        val name = body.s("name")?.trim().orEmpty()
        if (name.isEmpty()) invalid("name", "This is required.")
        val email = body.s("email")?.trim().orEmpty()
        st.checkEmail(email, null)
        val pw = body.s("password").orEmpty()
        if (pw.length < 8) invalid("password", "Use at least 8 characters.")
        val u = User(st.nid(), user.businessId, "staff", name, email, pw)
        u.canEditWelcome = body.b("can_edit_welcome") ?: true; u.canBroadcast = body.b("can_broadcast") ?: false
        if (body.b("verified") == true) u.verifiedAt = now()
        u.canChangeSlug = body.b("can_change_slug") ?: true
        u.canCreateGroups = false
        setTeams(u, body.longs("team_ids"))
        st.users[u.id] = u
        jo("staff" to st.staffRowJson(u))
    }
    patch("/owner/staff/{id}", Access.OWNER) {
        val u = staff()
        body.s("name")?.let { if (it.isBlank()) invalid("name", "This is required."); u.name = it.trim() }
        body.s("email")?.let { st.checkEmail(it.trim(), u.id); u.email = it.trim() }
        body.s("password")?.takeIf { it.isNotEmpty() }?.let {
            if (it.length < 8) invalid("password", "Use at least 8 characters.")
            u.password = it
            st.revokeTokens(u, "token_revoked")
        }
        body.s("slug")?.let { s ->
            val slug = s.trim().lowercase()
            st.slugProblem(u, slug)?.let { invalid("slug", it) }
            if (slug != u.slug) { u.slug?.let { u.aliases += it to now() + 30 * DAY }; u.slug = slug; u.slugChangedAt = now() }
        }
        body.b("is_active")?.let { u.isActive = it }
        body.b("can_edit_welcome")?.let { u.canEditWelcome = it }
        body.b("can_broadcast")?.let { u.canBroadcast = it }
        body.b("verified")?.let { u.verifiedAt = if (it) u.verifiedAt ?: now() else null }
        body.b("can_change_slug")?.let { u.canChangeSlug = it }
        body.b("can_create_groups")?.let { u.canCreateGroups = it }
        body.b("can_call")?.let { u.canCall = it }
        if (body.has("team_ids")) setTeams(u, body.longs("team_ids"))
        jo("staff" to st.staffRowJson(u))
    }

    // teams
    fun Ctx.team(): Team = st.teams[id()]?.takeIf { it.businessId == user.businessId } ?: notFound()
    fun Ctx.members(): List<Long> = body.longs("member_ids").distinct().also { ids ->
        if (ids.any { st.users[it]?.let { u -> u.businessId == user.businessId && u.role != "admin" } != true }) invalid("member_ids", "Choose staff of this business.")
    }
    get("/owner/teams", Access.OWNER) { jo("teams" to ja(st.teams.values.filter { it.businessId == user.businessId }.map { st.teamJson(it) })) }
    post("/owner/teams", Access.OWNER) {
        val name = body.s("name")?.trim().orEmpty()
        if (name.isEmpty()) invalid("name", "This is required.")
        val t = Team(st.nid(), user.businessId, name, checkColor(body.s("color")) ?: "#0E7A6D")
        t.members = members().toMutableList()
        st.teams[t.id] = t
        jo("team" to st.teamJson(t))
    }
    patch("/owner/teams/{id}", Access.OWNER) {
        val t = team()
        body.s("name")?.let { if (it.isBlank()) invalid("name", "This is required."); t.name = it.trim() }
        body.s("color")?.let { t.color = checkColor(it)!! }
        if (body.has("member_ids")) t.members = members().toMutableList()
        jo("team" to st.teamJson(t))
    }
    delete("/owner/teams/{id}", Access.OWNER) { st.teams.remove(team().id); jo("ok" to true) }

    // settings, releases
    get("/owner/settings", Access.OWNER) { jo("settings" to st.biz(user)!!.settings) }
    put("/owner/settings", Access.OWNER) {
        val b = st.biz(user)!!
        mergeSettings(body, b.settings, b.settings.keys().asSequence().toSet())
        if (b.settings.optString("business_name") != b.name) {
            b.name = b.settings.optString("business_name")
            st.emit(st.bizUsers(b.id).map { it.id }, "business.updated") { jo("business" to st.bizRef(b)) }
        }
        jo("settings" to b.settings)
    }
    get("/owner/releases", Access.OWNER) {
        val staff = st.staffOf(user.businessId).filter { it.approval == "approved" }
        jo("releases" to ja(st.releases.sortedByDescending { it.versionCode }.map { st.releaseJson(it, staff) }), "total_staff" to staff.size)
    }

    // group oversight
    get("/owner/group-chats", Access.OWNER) {
        val mine = st.groups.values.filter { it.businessId == user.businessId }
        val deleted = q("status") == "deleted"
        val t = q("q")?.trim()?.lowercase()
        val list = mine.filter { it.deleted == deleted && (t.isNullOrEmpty() || it.name.lowercase().contains(t)) }.sortedByDescending { st.groupSortAt(it) }
        val (pg, more) = list.paged(page())
        jo("groups" to ja(pg.map { g ->
            st.groupJson(g).put("creator", st.users[g.createdById]?.let { jo("name" to it.name, "avatar_url" to it.avatarUrl) })
                .put("reports_open", st.reports.count { it.groupId == g.id && it.status == "open" })
        }), "has_more" to more, "counts" to jo("active" to mine.count { !it.deleted }, "deleted" to mine.count { it.deleted }))
    }
    get("/owner/group-chats/{id}/messages", Access.OWNER) {
        val g = st.groups[id()]?.takeIf { it.businessId == user.businessId } ?: notFound()
        if (st.biz(user)!!.chatPrivacy) fail(403, "Chats are private to staff in this business.", "chat_private")
        val before = qLong("before")
        val older = g.msgs.filter { before == null || it.id < before }
        val limit = (q("limit")?.toIntOrNull() ?: 50).coerceIn(1, 100)
        jo("group" to st.groupJson(g), "messages" to ja(older.takeLast(limit).map { st.gmsgJson(it, g, null) }), "has_more" to (older.size > limit))
    }

    // join link, staff requests
    get("/owner/join-link", Access.OWNER) { jo("join" to st.joinLinkJson(st.biz(user)!!)) }
    put("/owner/join-link", Access.OWNER) {
        val b = st.biz(user)!!
        b.joinEnabled = body.b("enabled") ?: invalid("enabled", "Use true or false.")
        jo("join" to st.joinLinkJson(b))
    }
    post("/owner/join-link/reset", Access.OWNER) {
        val b = st.biz(user)!!
        b.joinCode = randomCode(12); b.joinResetAt = now()
        jo("join" to st.joinLinkJson(b))
    }
    fun Ctx.applicant(): User = st.users[id()]?.takeIf { it.businessId == user.businessId && it.role == "staff" && it.approval != "approved" }
        ?: notFound("This request was already handled.")
    fun State.handled(bid: Long) = emitOwners(bid, "staff.request_handled", jo("pending_count" to pendingApplicants(bid)))
    get("/owner/staff-requests", Access.OWNER) {
        val status = q("status") ?: "pending"
        val list = st.bizUsers(user.businessId).filter { it.role == "staff" && it.approval == status }.sortedByDescending { it.createdAt }
        jo("requests" to ja(list.map {
            jo("id" to it.id, "name" to it.name, "email" to it.email, "avatar_url" to it.avatarUrl, "created_at" to iso(it.createdAt),
                "approval_status" to it.approval, "approval_note" to it.approvalNote)
        }), "pending_count" to st.pendingApplicants(user.businessId))
    }
    post("/owner/staff-requests/{id}/approve", Access.OWNER) {
        val u = applicant()
        u.approval = "approved"; u.approvalNote = null
        st.emit(listOf(u.id), "staff.approved") { jo("account" to st.accountJson(it)) }
        st.handled(u.businessId)
        st.push(listOf(u.id), mapOf("type" to "staff_approved", "title" to "You're in", "body" to "Your request to join was approved.", "user_id" to "${u.id}"))
        jo("staff" to st.staffRowJson(u))
    }
    post("/owner/staff-requests/{id}/reject", Access.OWNER) {
        val u = applicant()
        val note = body.s("note")?.trim()?.ifEmpty { null }
        u.approval = "rejected"; u.approvalNote = note
        st.emit(listOf(u.id), "staff.rejected") { jo("note" to note) }
        st.push(listOf(u.id), mapOf("type" to "staff_rejected", "title" to "Request declined", "body" to (note ?: "Your request to join was declined."), "user_id" to "${u.id}"))
        st.revokeTokens(u, "approval_rejected")
        st.handled(u.businessId)
        jo("ok" to true)
    }

    // staff subscriptions
    get("/owner/subscription/settings", Access.OWNER) { st.subSettingsJson(st.biz(user)!!) }
    put("/owner/subscription/settings", Access.OWNER) {
        val b = st.biz(user)!!
        val enabled = body.b("enabled") ?: false
        val cur = body.s("currency")?.trim()?.uppercase().orEmpty()
        if (!Regex("^[A-Z]{3}$").matches(cur)) invalid("currency", "Use a 3-letter currency code.")
        val period = body.i("period_days") ?: 30
        if (period !in 1..365) invalid("period_days", "Use 1 to 365 days.")
        val grace = body.i("grace_days") ?: 0
        if (grace !in 0..60) invalid("grace_days", "Use 0 to 60 days.")
        val remind = body.i("reminder_days") ?: 3
        if (remind !in 0..30) invalid("reminder_days", "Use 0 to 30 days.")
        val instr = body.s("instructions")?.trim().orEmpty()
        val amount = (body.opt("amount") as? Number)?.toDouble()
        if (amount != null && amount <= 0 || enabled && amount == null) invalid("amount", "Enter the amount.")
        b.sub = jo("enabled" to enabled, "amount" to amount, "currency" to cur, "period_days" to period, "grace_days" to grace,
            "reminder_days" to remind, "instructions" to instr)
        st.staffOf(b.id).forEach { st.subChanged(it) }
        st.subSettingsJson(b)
    }
    fun Ctx.request(): SubEntry = st.subEntries.firstOrNull { it.id == id() && it.kind == "request" && st.users[it.userId]?.businessId == user.businessId && it.status == "pending" }
        ?: notFound("This request was already handled.")
    fun Ctx.reviewed(e: SubEntry, status: String) {
        e.status = status; e.reviewedAt = now(); e.reviewedBy = user.id; e.reviewNote = body.s("note")?.trim()?.ifEmpty { null }
        val u = st.users[e.userId]!!
        st.subChanged(u)
        st.emitOwners(u.businessId, "subscription.request_handled", jo("pending_count" to st.pendingSubRequests(u.businessId)))
        st.push(listOf(u.id), mapOf("type" to "subscription_$status", "title" to "Subscription", "body" to "Your payment was $status.", "request_id" to "${e.id}"))
    }
    get("/owner/subscription/requests", Access.OWNER) {
        val all = q("status") == "all"
        val list = st.subEntries.filter { st.users[it.userId]?.businessId == user.businessId && (all || (it.status == "pending" && it.kind == "request")) }
            .sortedByDescending { it.id }
        val (pg, more) = list.paged(page())
        jo("requests" to ja(pg.map { st.entryJson(it) }), "pending_count" to st.pendingSubRequests(user.businessId), "has_more" to more)
    }
    post("/owner/subscription/requests/{id}/approve", Access.OWNER) {
        val e = request()
        val days = body.i("days") ?: e.periodDays ?: 30
        if (days !in 1..365) invalid("days", "Use 1 to 365 days.")
        st.extend(st.users[e.userId]!!, days, e)
        reviewed(e, "approved")
        jo("request" to st.entryJson(e))
    }
    post("/owner/subscription/requests/{id}/reject", Access.OWNER) {
        val e = request()
        reviewed(e, "rejected")
        jo("request" to st.entryJson(e))
    }
    get("/owner/staff/{id}/subscription", Access.OWNER) {
        val u = staff()
        val (pg, more) = st.subEntries.filter { it.userId == u.id }.sortedByDescending { it.id }.paged(page())
        jo("subscription" to st.staffSubJson(u), "ledger" to ja(pg.map { st.entryJson(it) }), "has_more" to more)
    }
    post("/owner/staff/{id}/subscription", Access.OWNER) {
        val u = staff()
        val note = body.s("note")?.trim()?.ifEmpty { null }
        val action = body.s("action")
        val e = SubEntry(st.nid(), u.id, if (action == "end") "manual_end" else "manual_extend").also {
            it.status = "approved"; it.note = note; it.createdBy = user.id; it.reviewedAt = now(); it.reviewedBy = user.id
        }
        when (action) {
            "extend" -> {
                val days = body.i("days") ?: invalid("days", "Enter the number of days.")
                if (days !in 1..365) invalid("days", "Use 1 to 365 days.")
                st.extend(u, days, e)
            }
            "end" -> {
                u.subUntil = today().minusDays(1L + (st.biz(u)!!.sub.optInt("grace_days")))
                e.periodEnd = u.subUntil
                st.push(listOf(u.id), mapOf("type" to "subscription_expired", "title" to "Subscription ended", "body" to "Your subscription has ended."))
            }
            else -> invalid("action", "Use extend or end.")
        }
        st.subEntries += e
        st.subChanged(u)
        jo("subscription" to st.staffSubJson(u))
    }
}
