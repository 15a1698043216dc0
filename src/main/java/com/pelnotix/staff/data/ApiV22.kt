/*
 * Thin client wrappers on Api for the reviews, reports, profile slug, customer groups,
 * conversation actions, teams, staff, owner settings and releases endpoints. Each call builds
 * either a query map for get or a JSONObject body for send, then parses the reply with a model's
 * from factory. Most update calls put a field into the body only when its argument is non-null, so
 * a null argument leaves that field out of the request. Where a call reads a named object with
 * getJSONObject, a reply that lacks it throws JSONException. updateSlug is the only call here that
 * also writes to store.
 */
package com.pelnotix.staff.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Copies the ids into a new JSONArray in list order, keeping duplicates. An empty list gives an
 * empty array, so whether a key is sent at all is left to the caller.
 */
private fun longsToJson(ids: List<Long>): JSONArray {
    val array = JSONArray()
    for (id in ids) array.put(id)
    return array
}

// =======================================================================
//  Reviews  —  /me/reviews (agent), /owner/reviews (owner)
// =======================================================================

/** Agent's own review summary + page. */
suspend fun Api.myReviews(page: Int = 1): ReviewPage {
    // The page number goes into the query as a string, so page 3 is sent as "3".
    val j = get("/me/reviews", mapOf("page" to page.toString()))
    // The summary, the review list and the has_more flag all come from the same response object.
    return ReviewPage(
        summary = RatingSummary.from(j.obj("summary")),
        reviews = j.arr("reviews").mapObjects { Review.from(it) },
        hasMore = j.bool("has_more"),
    )
}

/** Owner review list. Filters: staffId, rating, hidden. */
suspend fun Api.ownerReviews(
    staffId: Long? = null, rating: Int? = null, hidden: String? = "0", page: Int = 1,
): ReviewPage {
    // A null filter goes into the map as a null value. hidden defaults to "0" unless the caller
    // passes another string or null.
    val j = get("/owner/reviews", mapOf(
        "staff_id" to staffId?.toString(), "rating" to rating?.toString(),
        "hidden" to hidden, "page" to page.toString()))
    return ReviewPage(
        summary = RatingSummary.from(j.obj("summary")),
        reviews = j.arr("reviews").mapObjects { Review.from(it) },
        hasMore = j.bool("has_more"),
    )
}

suspend fun Api.setReviewHidden(reviewId: Long, hidden: Boolean): Review {
    // The body carries only the hidden flag. The reply must hold a "review" object, or
    // getJSONObject throws.
    val j = send("PATCH", "/owner/reviews/$reviewId", JSONObject().put("hidden", hidden))
    return Review.from(j.getJSONObject("review"))
}

// =======================================================================
//  Reports  —  /conversations/{id}/report (agent), /owner/reports (owner)
// =======================================================================

/** File a moderation report on a conversation. */
suspend fun Api.reportConversation(
    convId: Long, reason: String, details: String? = null, block: Boolean = false,
): Report {
    // block is always sent, and it is false by default.
    val body = JSONObject().put("reason", reason).put("block", block)
    // details is trimmed and sent only when it is not blank, so "  " is left out entirely.
    if (!details.isNullOrBlank()) body.put("details", details.trim())
    val j = send("POST", "/conversations/$convId/report", body)
    return Report.from(j.getJSONObject("report"))
}

/** Owner report inbox, filtered by status and an optional search query. */
suspend fun Api.ownerReports(status: String = "open", q: String? = null, page: Int = 1): ReportPage {
    // q is trimmed and an empty result becomes null, so a query of "   " is sent the same way as
    // no query.
    val j = get("/owner/reports", mapOf("status" to status, "q" to q?.trim()?.ifEmpty { null},
        "page" to page.toString()))
    return ReportPage(
        reports = j.arr("reports").mapObjects { Report.from(it) },
        counts = ReportCounts.from(j.obj("counts")),
        hasMore = j.bool("has_more"),
    )
}

suspend fun Api.ownerReport(reportId: Long): ReportDetail {
    val j = get("/owner/reports/$reportId")
    // Fails early when the response carries no report object
    j.getJSONObject("report")
    // The whole response goes to ReportDetail.from, not just the report object checked above.
    return ReportDetail.from(j)
}

suspend fun Api.updateReport(reportId: Long, status: String? = null, ownerNote: String? = null): Report {
    val body = JSONObject()
    // Each field is added only when non-null, so calling with both arguments null sends an empty
    // PATCH body. An empty ownerNote is still sent, because only null is skipped.
    if (status != null) body.put("status", status)
    if (ownerNote != null) body.put("owner_note", ownerNote)
    val j = send("PATCH", "/owner/reports/$reportId", body)
    return Report.from(j.getJSONObject("report"))
}

// =======================================================================
//  Profile link (slug)  —  /me/slug
// =======================================================================

suspend fun Api.mySlug(): SlugInfo = SlugInfo.from(get("/me/slug"))

/** Live-validate a slug. */
suspend fun Api.checkSlug(slug: String): SlugCheck {
    // The slug is trimmed before it is sent, so " abc " is checked as "abc".
    val j = get("/me/slug/check", mapOf("slug" to slug.trim()))
    return SlugCheck(
        available = j.bool("available"),
        normalized = j.str("normalized") ?: slug.trim().lowercase(),
        message = j.str("message"),
    )
}

suspend fun Api.updateSlug(slug: String): User {
    val j = send("PUT", "/me/slug", JSONObject().put("slug", slug.trim()))
    // The raw user JSON is stored before it is parsed. The store is therefore updated even if
    // User.from then throws.
    store.userJson = j.getJSONObject("user").toString()
    return User.from(j.getJSONObject("user"))
}

// =======================================================================
//  Customer groups  —  /groups
// =======================================================================

suspend fun Api.groups(): List<CustomerGroup> =
    get("/groups").arr("groups").mapObjects { CustomerGroup.from(it) }

suspend fun Api.createGroup(name: String, color: String? = null): CustomerGroup {
    // The name is always trimmed and sent. A blank color is dropped rather than sent.
    val body = JSONObject().put("name", name.trim())
    if (!color.isNullOrBlank()) body.put("color", color)
    return CustomerGroup.from(send("POST", "/groups", body).getJSONObject("group"))
}

suspend fun Api.updateGroup(groupId: Long, name: String? = null, color: String? = null): CustomerGroup {
    val body = JSONObject()
    if (name != null) body.put("name", name.trim())
    // Unlike createGroup, color is not checked for blank here, so an empty string is sent as
    // given. Only null leaves it out.
    if (color != null) body.put("color", color)
    return CustomerGroup.from(send("PATCH", "/groups/$groupId", body).getJSONObject("group"))
}

/**
 * Any reply body from the DELETE is ignored.
 */
suspend fun Api.deleteGroup(groupId: Long) { send("DELETE", "/groups/$groupId") }

// Customers in a group, one page at a time
suspend fun Api.groupCustomers(groupId: Long, page: Int = 1): Pair<List<CustomerRow>, Boolean> {
    // The first part of the pair is the page of rows and the second is the has_more flag.
    val j = get("/groups/$groupId/customers", mapOf("page" to page.toString()))
    return Pair(
        j.arr("customers").mapObjects { CustomerRow.from(it) },
        j.bool("has_more"),
    )
}

suspend fun Api.changeGroupCustomers(
    groupId: Long, add: List<Long> = emptyList(), remove: List<Long> = emptyList(),
): CustomerGroup {
    val body = JSONObject()
    // Empty lists are left out. With both add and remove empty, the PUT body is an empty object.
    if (add.isNotEmpty()) body.put("add", longsToJson(add))
    if (remove.isNotEmpty()) body.put("remove", longsToJson(remove))
    return CustomerGroup.from(send("PUT", "/groups/$groupId/customers", body).getJSONObject("group"))
}

// Single-customer side — replace the customer's full group set
suspend fun Api.setCustomerGroups(customerId: Long, groupIds: List<Long>): Customer {
    // group_ids is always sent, even when the list is empty, because this call replaces the
    // customer's whole group set.
    val j = send("PUT", "/customers/$customerId/groups",
        JSONObject().put("group_ids", longsToJson(groupIds)))
    return Customer.from(j.getJSONObject("customer"))
}

// =======================================================================
//  Conversation actions  —  /conversations/{id}/status, /search
// =======================================================================

/** Mark conversation resolved (true) or reopen (false). */
suspend fun Api.setConversationResolved(convId: Long, resolved: Boolean): Conversation {
    // true is sent as status "resolved" and false as "open"; no other status can be sent from
    // here.
    val j = send("POST", "/conversations/$convId/status",
        JSONObject().put("status", if (resolved) "resolved" else "open"))
    return Conversation.from(j.getJSONObject("conversation"))
}

/** Search messages inside one conversation. */
suspend fun Api.searchMessages(convId: Long, query: String): List<Message> =
    get("/conversations/$convId/search", mapOf("q" to query.trim())).arr("messages").mapObjects { Message.from(it) }

// =======================================================================
//  Teams  —  /owner/teams, /owner/staff
// =======================================================================

suspend fun Api.teams(): List<Team> =
    get("/owner/teams").arr("teams").mapObjects { Team.from(it) }

suspend fun Api.createTeam(name: String, color: String? = null, memberIds: List<Long> = emptyList()): Team {
    // member_ids is always present. A team created with no members sends an empty array.
    val body = JSONObject().put("name", name.trim()).put("member_ids", longsToJson(memberIds))
    if (!color.isNullOrBlank()) body.put("color", color)
    return Team.from(send("POST", "/owner/teams", body).getJSONObject("team"))
}

suspend fun Api.updateTeam(
    teamId: Long, name: String? = null, color: String? = null, memberIds: List<Long>? = null,
): Team {
    val body = JSONObject()
    if (name != null) body.put("name", name.trim())
    if (color != null) body.put("color", color)
    // A null memberIds leaves the members key out, while an empty list sends [].
    if (memberIds != null) body.put("member_ids", longsToJson(memberIds))
    return Team.from(send("PATCH", "/owner/teams/$teamId", body).getJSONObject("team"))
}

suspend fun Api.deleteTeam(teamId: Long) { send("DELETE", "/owner/teams/$teamId") }

/** Workspace staff list. */
suspend fun Api.ownerStaff(): List<StaffRow> =
    get("/owner/staff").arr("staff").mapObjects { StaffRow.from(it) }

suspend fun Api.createStaff(
    name: String, email: String, password: String,
    canEditWelcome: Boolean = true, canBroadcast: Boolean = false,
    verified: Boolean = false, canChangeSlug: Boolean = true, teamIds: List<Long> = emptyList(),
): StaffRow {
    // name and email are trimmed but the password is sent exactly as given. team_ids and every
    // permission flag are always included, using their defaults when the caller passes nothing.
    val body = JSONObject()
        .put("name", name.trim()).put("email", email.trim()).put("password", password)
        .put("can_edit_welcome", canEditWelcome).put("can_broadcast", canBroadcast)
        .put("verified", verified).put("can_change_slug", canChangeSlug)
        .put("team_ids", longsToJson(teamIds))
    return StaffRow.from(send("POST", "/owner/staff", body).getJSONObject("staff"))
}

suspend fun Api.ownerUpdateStaff(
    staffId: Long,
    name: String? = null, email: String? = null, password: String? = null, slug: String? = null,
    isActive: Boolean? = null, canEditWelcome: Boolean? = null, canBroadcast: Boolean? = null,
    verified: Boolean? = null, canChangeSlug: Boolean? = null,
    teamIds: List<Long>? = null, canCreateGroups: Boolean? = null,
): StaffRow {
    val body = JSONObject()
    if (name != null) body.put("name", name.trim())
    if (email != null) body.put("email", email.trim())
    // The password is skipped when it is empty as well as when it is null, so "" cannot be sent.
    // Other strings such as name are sent even when empty.
    if (!password.isNullOrEmpty()) body.put("password", password)
    if (slug != null) body.put("slug", slug.trim())
    if (isActive != null) body.put("is_active", isActive)
    if (canEditWelcome != null) body.put("can_edit_welcome", canEditWelcome)
    if (canBroadcast != null) body.put("can_broadcast", canBroadcast)
    if (verified != null) body.put("verified", verified)
    if (canChangeSlug != null) body.put("can_change_slug", canChangeSlug)
    if (teamIds != null) body.put("team_ids", longsToJson(teamIds))
    if (canCreateGroups != null) body.put("can_create_groups", canCreateGroups)
    return StaffRow.from(send("PATCH", "/owner/staff/$staffId", body).getJSONObject("staff"))
}

// =======================================================================
//  Owner settings  —  /owner/settings
// =======================================================================

suspend fun Api.ownerSettings(): OwnerSettings =
    OwnerSettings.from(get("/owner/settings").getJSONObject("settings"))

/**
 * The patch object is sent unchanged, so the caller chooses which settings keys it holds.
 */
suspend fun Api.updateOwnerSettings(patch: JSONObject): OwnerSettings =
    OwnerSettings.from(send("PUT", "/owner/settings", patch).getJSONObject("settings"))

// =======================================================================
//  Releases  —  /owner/releases
// =======================================================================

/** Release history with each version's installed count, plus the total
 *  staff count for the workspace. */
suspend fun Api.ownerReleases(): ReleaseList {
    val j = get("/owner/releases")
    return ReleaseList(
        releases = j.arr("releases").mapObjects { OwnerRelease(Release.from(it), it.int("installed_count")) },
        totalStaff = j.int("total_staff"),
    )
}

// =======================================================================
//  Workspace stats  —  /stats
// =======================================================================

suspend fun Api.ownerStats(): OwnerStats = OwnerStats.from(get("/stats"))
