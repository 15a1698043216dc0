// Stand-in for the app's backend server, for tests and local runs; not the real server.
// Routes: the platform admin's area (businesses, releases, default settings, announcements).
package stubs

import org.json.JSONObject

fun State.platformBizJson(b: Business): JSONObject {
    val o = users[b.ownerId]
    val staff = staffOf(b.id)
    return jo(
        "id" to b.id, "name" to b.name, "is_active" to b.isActive, "deactivated_at" to iso(b.deactivatedAt),
        "owner" to o?.let { jo("id" to it.id, "name" to it.name, "email" to it.email, "avatar_url" to it.avatarUrl, "last_active_at" to iso(it.lastActiveAt)) },
        "staff_count" to staff.count { it.approval == "approved" }, "pending_staff" to staff.count { it.approval == "pending" },
        "customers_count" to customers.values.count { it.businessId == b.id }, "created_at" to iso(b.createdAt),
        "last_active_at" to iso(b.lastActiveAt), "subscription_enabled" to subOn(b.id), "chat_privacy" to b.chatPrivacy,
        "chat_privacy_changed_at" to iso(b.chatPrivacyChangedAt),
    )
}

fun State.announcementChanged() {
    val a = platformAnns.lastOrNull { it.isActive }?.let { annJson(it) } ?: JSONObject.NULL
    for (b in businesses.values) emitOwners(b.id, "admin.announcement", JSONObject().put("announcement", a))
}

fun State.defaultsJson() = jo("defaults" to defaults, "public_install_page" to defaults.optBoolean("public_install_page", true))

fun Routes.adminRoutes() {
    fun Ctx.business(): Business = st.businesses[id()] ?: notFound()
    fun State.bizChanged(b: Business) = emit(bizUsers(b.id).map { it.id }, "business.updated") { jo("business" to bizRef(b)) }
    fun Ctx.password(field: String = "password"): String =
        body.s(field)?.takeIf { it.length >= 8 } ?: invalid(field, "Use at least 8 characters.")

    get("/admin/overview", Access.ADMIN) {
        val all = st.users.values
        val start = dayStart()
        jo("overview" to jo(
            "businesses" to jo("total" to st.businesses.size, "active" to st.businesses.values.count { it.isActive },
                "inactive" to st.businesses.values.count { !it.isActive }),
            "owners" to all.count { it.role == "owner" },
            "staff" to jo("total" to all.count { it.role == "staff" && it.approval == "approved" }, "pending" to all.count { it.role == "staff" && it.approval == "pending" }),
            "customers" to st.customers.size, "messages_today" to st.msgs.values.count { it.createdAt >= start && it.type != "system" },
            "pending_requests" to jo("staff_join" to all.count { it.role == "staff" && it.approval == "pending" },
                "subscription" to st.subEntries.count { it.kind == "request" && it.status == "pending" }),
            "admins" to all.count { it.role == "admin" },
        ))
    }
    get("/admin/businesses", Access.ADMIN) {
        val t = q("q")?.trim()?.lowercase()
        val status = q("status") ?: "all"
        val list = st.businesses.values.filter { b ->
            (status == "all" || (status == "active") == b.isActive) &&
                (t.isNullOrEmpty() || b.name.lowercase().contains(t) || st.users[b.ownerId]?.email?.lowercase()?.contains(t) == true)
        }.sortedByDescending { it.createdAt }
        val (pg, more) = list.paged(page())
        jo("businesses" to ja(pg.map { st.platformBizJson(it) }), "has_more" to more)
    }
    post("/admin/businesses", Access.ADMIN) {
        val name = body.s("business_name")?.trim().orEmpty()
        if (name.isEmpty()) invalid("business_name", "This is required.")
        val owner = body.s("owner_name")?.trim().orEmpty()
        if (owner.isEmpty()) invalid("owner_name", "This is required.")
        val email = body.s("email")?.trim().orEmpty()
        st.checkEmail(email, null, "email")
        val pw = password()
        val b = Business(st.nid(), name)
        b.settings = st.defaultSettings(name)
        b.sub = jo("enabled" to false, "currency" to "PKR", "period_days" to 30, "grace_days" to 3, "reminder_days" to 3)
        val u = User(st.nid(), b.id, "owner", owner, email, pw)
        b.ownerId = u.id
        st.businesses[b.id] = b; st.users[u.id] = u
        jo("business" to st.platformBizJson(b))
    }
    get("/admin/businesses/{id}", Access.ADMIN) { jo("business" to st.platformBizJson(business())) }
    patch("/admin/businesses/{id}", Access.ADMIN) {
        val b = business()
        val o = st.users[b.ownerId]
        body.s("name")?.let {
            if (it.isBlank()) invalid("name", "This is required.")
            b.name = it.trim(); b.settings.put("business_name", b.name)
        }
        body.s("owner_name")?.let { if (it.isBlank()) invalid("owner_name", "This is required."); o?.name = it.trim() }
        body.s("owner_email")?.let { st.checkEmail(it.trim(), o?.id, "owner_email"); o?.email = it.trim() }
        st.bizChanged(b)
        jo("business" to st.platformBizJson(b))
    }
    post("/admin/businesses/{id}/activate", Access.ADMIN) {
        val b = business()
        b.isActive = true; b.deactivatedAt = null
        st.bizChanged(b)
        jo("business" to st.platformBizJson(b))
    }
    post("/admin/businesses/{id}/deactivate", Access.ADMIN) {
        val b = business()
        if (b.isActive) { b.isActive = false; b.deactivatedAt = now() }
        st.bizChanged(b)
        jo("business" to st.platformBizJson(b))
    }
    patch("/admin/businesses/{id}/chat-privacy", Access.ADMIN) {
        val b = business()
        val on = body.b("enabled") ?: invalid("enabled", "Use true or false.")
        if (on != b.chatPrivacy) { b.chatPrivacy = on; b.chatPrivacyChangedAt = now() }
        st.bizChanged(b)
        jo("business" to st.platformBizJson(b))
    }
    post("/admin/businesses/{id}/reset-password", Access.ADMIN) {
        val o = st.users[business().ownerId] ?: notFound("This business has no owner.")
        o.password = password()
        st.revokeTokens(o, "token_revoked")
        jo("ok" to true)
    }

    // releases
    fun State.appUsers() = users.values.filter { it.role != "admin" && it.approval == "approved" }
    get("/admin/releases", Access.ADMIN) {
        jo("releases" to ja(st.releases.sortedByDescending { it.versionCode }.map { st.releaseJson(it, st.appUsers()) }),
            "total_staff" to st.appUsers().size)
    }
    patch("/admin/releases/{id}", Access.ADMIN) {
        val r = st.releases.firstOrNull { it.id == id() } ?: notFound()
        r.requireUpdate = body.b("require_update") ?: invalid("require_update", "Use true or false.")
        st.emit(st.appUsers().map { it.id }, "release.published") { jo("release" to st.releaseJson(r)) }
        jo("release" to st.releaseJson(r, st.appUsers()))
    }
    delete("/admin/releases/{id}", Access.ADMIN) {
        if (!st.releases.removeAll { it.id == id() }) notFound()
        jo("ok" to true)
    }

    // default settings
    get("/admin/settings-defaults", Access.ADMIN) { st.defaultsJson() }
    put("/admin/settings-defaults", Access.ADMIN) {
        mergeSettings(body, st.defaults, st.defaults.keys().asSequence().toSet())
        st.defaultsJson()
    }

    // announcements
    fun Ctx.ann(): PlatformAnn = st.platformAnns.firstOrNull { it.id == id() } ?: notFound()
    fun Ctx.fill(a: PlatformAnn) {
        body.s("body")?.let { if (it.isBlank()) invalid("body", "This is required."); a.body = it.trim() }
        body.s("link_url")?.let {
            if (it.isNotBlank() && !Regex("^https?://\\S+$").matches(it.trim())) invalid("link_url", "Enter a full http(s):// link.")
            a.linkUrl = it.trim().ifEmpty { null }
        }
        body.s("link_label")?.let { a.linkLabel = it.trim().ifEmpty { null } }
        body.b("is_active")?.let { a.isActive = it }
        if (a.linkLabel != null && a.linkUrl == null) invalid("link_url", "A label needs a link.")
        a.updatedAt = now()
    }
    get("/admin/announcements", Access.ADMIN) { jo("announcements" to ja(st.platformAnns.sortedByDescending { it.id }.map { st.annJson(it) })) }
    post("/admin/announcements", Access.ADMIN) {
        if (body.s("body").isNullOrBlank()) invalid("body", "Write 1 to 500 characters.")
        val a = PlatformAnn(st.nid(), "")
        fill(a)
        st.platformAnns += a
        st.announcementChanged()
        jo("announcement" to st.annJson(a))
    }
    patch("/admin/announcements/{id}", Access.ADMIN) {
        val a = ann()
        fill(a)
        st.announcementChanged()
        jo("announcement" to st.annJson(a))
    }
    delete("/admin/announcements/{id}", Access.ADMIN) {
        st.platformAnns.remove(ann())
        st.announcementChanged()
        jo("ok" to true)
    }
}
