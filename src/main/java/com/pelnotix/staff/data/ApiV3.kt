/*
 * Extension functions on Api wrap the REST calls for three roles: staff (their own subscription
 * and joining through a join link), business owners (join link, applicants, subscription settings,
 * requests and per-staff subscriptions) and platform admins (businesses, releases, defaults,
 * announcements). Each call builds a query map or JSON body, sends it through get, send or exec,
 * then passes the relevant response key to a model's from factory. When that key is absent, an
 * empty JSONObject is used instead. The staff subscription calls also pass any returned
 * subscription to v3AdoptOwnSubscription, so the stored account and its gate are updated right
 * after the response. joinRegister calls adoptSession before it reads store.account.
 */
package com.pelnotix.staff.data

import android.os.Build
import com.pelnotix.staff.BuildConfig
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

/**
 * Sent as app_version when registering through a join link.
 */
private const val V3_VERSION = BuildConfig.VERSION_NAME
private const val V3_PLATFORM = "android"

/**
 * Turns null or whitespace-only text into null, so callers can leave the field out entirely; for
 * example "  hi " becomes "hi" and "   " becomes null.
 */
private fun v3Trimmed(q: String?) = q?.trim()?.takeIf { it.isNotEmpty() }

// Mirrors a staff member's own subscription into the stored account and
// recomputes the gate for approved accounts. Failures are ignored.
private fun Api.v3AdoptOwnSubscription(subscription: JSONObject?) {
    if (subscription == null) return
    try {
        // With no stored account there is nothing to update, so it returns. Malformed stored JSON
        // throws here and is caught below.
        val account = store.accountJson?.let { JSONObject(it) } ?: return
        if (account.str("role") != "staff") return
        account.put("subscription", subscription)
        // A missing approval object counts as approved, so the gate is still recomputed.
        val approval = account.obj("approval")?.str("status") ?: "approved"
        // Accounts that are not approved keep their existing gate, but the new subscription is
        // still saved below.
        if (approval == "approved") {
            account.put(
                "gate",
                if (subscription.bool("enabled", false) && subscription.str("status") == "expired") {
                    "subscription_required"
                } else {
                    "none"
                }
            )
        }
        store.setAccount(account)
    } catch (e: Exception) {
    }
}

// ── staff: own subscription ───────────────────────────────────────────────

suspend fun Api.mySubscription(): SubscriptionInfo {
    // The subscription may be null. The adopt step then returns at once, and the result is built
    // from an empty object.
    val subscription = get("/me/subscription").obj("subscription")
    v3AdoptOwnSubscription(subscription)
    return SubscriptionInfo.from(subscription ?: JSONObject())
}

/**
 * Page numbers below 1 are clamped, so 0 or -3 request page 1.
 */
suspend fun Api.mySubscriptionHistory(page: Int = 1): SubscriptionEntryPage =
    SubscriptionEntryPage.from(
        get("/me/subscription/history", mapOf("page" to page.coerceAtLeast(1).toString()))
    )

/** Multipart when a proof file is attached, JSON otherwise. */
suspend fun Api.requestSubscription(note: String?, proof: File?, proofMime: String?): SubscriptionEntry {
    val safeNote = v3Trimmed(note)
    // Multipart is used only when both a file and a non-blank MIME type are given. A file without
    // a MIME type takes the JSON branch, and the proof is not sent.
    val json = if (proof != null && !proofMime.isNullOrBlank()) {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        safeNote?.let { body.addFormDataPart("note", it) }
        // toMediaType throws IllegalArgumentException if proofMime is not a valid media type
        // string.
        body.addFormDataPart("proof", proof.name, proof.asRequestBody(proofMime.toMediaType()))
        // The multipart body goes through builder and exec rather than send, which takes a JSON
        // body.
        exec(
            builder("/me/subscription/requests").post(body.build())
        )
    } else {
        send("POST", "/me/subscription/requests", JSONObject().apply {
            if (safeNote != null) put("note", safeNote)
        })
    }
    // The request response may carry the updated subscription, so the stored gate changes without
    // another fetch.
    v3AdoptOwnSubscription(json.obj("subscription"))
    return SubscriptionEntry.from(json.obj("request") ?: JSONObject())
}

suspend fun Api.cancelSubscriptionRequest(id: Long): SubscriptionEntry {
    // Sent without a body. As with a new request, the returned subscription is adopted before the
    // request entry is parsed.
    val json = send("POST", "/me/subscription/requests/$id/cancel")
    v3AdoptOwnSubscription(json.obj("subscription"))
    return SubscriptionEntry.from(json.obj("request") ?: JSONObject())
}

// ── join link ─────────────────────────────────────────────────────────────

// Keeps only ASCII letters and digits; an empty or over-long code is rejected locally.
private fun v3JoinCode(code: String): String {
    // Only ASCII ranges pass, so " Ab-12_c " becomes "Ab12c" and accented letters are removed.
    val clean = code.trim().filter { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' }
    if (clean.isEmpty() || clean.length > 32) {
        // Thrown before any request is made.
        throw ApiException(404, "This join link is not valid.", null, "join_invalid")
    }
    return clean
}

suspend fun Api.joinPreview(code: String): JoinPreviewInfo =
    JoinPreviewInfo.from(get("/join/${v3JoinCode(code)}").obj("join") ?: JSONObject())

suspend fun Api.joinRegister(code: String, name: String, email: String, password: String): AccountInfo {
    val json = send("POST", "/join/${v3JoinCode(code)}", JSONObject().apply {
        put("name", name.trim())
        put("email", email.trim())
        put("password", password)
        // Build.MODEL is used as the device name, with "Android" as the fallback.
        put("device_name", Build.MODEL ?: "Android")
        put("platform", V3_PLATFORM)
        put("app_version", V3_VERSION)
    })
    // The session is adopted first, so the stored account is preferred. The account in the
    // response is used only if nothing is stored.
    adoptSession(json)
    return store.account ?: AccountInfo.from(json.obj("account") ?: JSONObject())
}

// ── owner: join link ──────────────────────────────────────────────────────

suspend fun Api.ownerJoinLink(): JoinLinkInfo =
    JoinLinkInfo.from(get("/owner/join-link").obj("join") ?: JSONObject())

/**
 * The returned join link reflects the new enabled flag.
 */
suspend fun Api.setJoinLinkEnabled(enabled: Boolean): JoinLinkInfo =
    JoinLinkInfo.from(send("PUT", "/owner/join-link", JSONObject().put("enabled", enabled)).obj("join") ?: JSONObject())

suspend fun Api.resetJoinLink(): JoinLinkInfo =
    JoinLinkInfo.from(send("POST", "/owner/join-link/reset").obj("join") ?: JSONObject())

// ── owner: staff applicants ───────────────────────────────────────────────

suspend fun Api.staffApplicants(status: String = "pending"): Pair<List<StaffApplicant>, Int> {
    val json = get("/owner/staff-requests", mapOf("status" to status))
    // The applicant list and the pending count are returned together. The count falls back to 0
    // when the server omits it.
    return json.arr("requests").mapObjects { StaffApplicant.from(it) } to json.int("pending_count", 0)
}

suspend fun Api.approveApplicant(userId: Long): StaffRow =
    StaffRow.from(send("POST", "/owner/staff-requests/$userId/approve").obj("staff") ?: JSONObject())

suspend fun Api.rejectApplicant(userId: Long, note: String?) {
    send("POST", "/owner/staff-requests/$userId/reject", JSONObject().apply {
        v3Trimmed(note)?.let { put("note", it) }
    })
}

// ── owner: subscription settings, payments, per-staff ─────────────────────

suspend fun Api.ownerSubscriptionSettings(): Pair<SubscriptionSettings, SubscriptionCounts> {
    val json = get("/owner/subscription/settings")
    // counts is passed to from as it is, possibly null, unlike subscription, which falls back to
    // an empty object.
    return SubscriptionSettings.from(json.obj("subscription") ?: JSONObject()) to
        SubscriptionCounts.from(json.obj("counts"))
}

suspend fun Api.updateSubscriptionSettings(
    s: SubscriptionSettings
): Pair<SubscriptionSettings, SubscriptionCounts> {
    val json = send("PUT", "/owner/subscription/settings", JSONObject().apply {
        put("enabled", s.enabled)
        // Currency is trimmed and upper-cased, so " usd " is sent as "USD".
        put("currency", s.currency.trim().uppercase())
        put("period_days", s.periodDays)
        put("instructions", s.instructions.trim())
        put("grace_days", s.graceDays)
        put("reminder_days", s.reminderDays)
        // amount is left out of the body when null. Every other setting is always sent.
        s.amount?.let { put("amount", it) }
    })
    return SubscriptionSettings.from(json.obj("subscription") ?: JSONObject()) to
        SubscriptionCounts.from(json.obj("counts"))
}

/**
 * Both status and page go in the query; page is clamped to at least 1.
 */
suspend fun Api.subscriptionRequests(status: String = "pending", page: Int = 1): SubscriptionEntryPage =
    SubscriptionEntryPage.from(
        get("/owner/subscription/requests", mapOf(
            "status" to status,
            "page" to page.coerceAtLeast(1).toString(),
        ))
    )

suspend fun Api.approveSubscriptionRequest(id: Long, days: Int? = null, note: String? = null): SubscriptionEntry {
    // days and a trimmed note are included only when present.
    val json = send("POST", "/owner/subscription/requests/$id/approve", JSONObject().apply {
        days?.let { put("days", it) }
        v3Trimmed(note)?.let { put("note", it) }
    })
    return SubscriptionEntry.from(json.obj("request") ?: JSONObject())
}

suspend fun Api.rejectSubscriptionRequest(id: Long, note: String?): SubscriptionEntry {
    // A blank or null note is left out of the body.
    val json = send("POST", "/owner/subscription/requests/$id/reject", JSONObject().apply {
        v3Trimmed(note)?.let { put("note", it) }
    })
    return SubscriptionEntry.from(json.obj("request") ?: JSONObject())
}

/**
 * Page is clamped to at least 1 before the per-staff subscription detail is fetched.
 */
suspend fun Api.staffSubscription(staffId: Long, page: Int = 1): StaffSubscriptionDetail =
    StaffSubscriptionDetail.from(
        get("/owner/staff/$staffId/subscription", mapOf("page" to page.coerceAtLeast(1).toString()))
    )

suspend fun Api.changeStaffSubscription(
    staffId: Long,
    action: String,
    days: Int? = null,
    note: String? = null,
): StaffSubscriptionState {
    // action is sent verbatim. days and the note are optional and omitted when null or blank.
    val json = send("POST", "/owner/staff/$staffId/subscription", JSONObject().apply {
        put("action", action)
        days?.let { put("days", it) }
        v3Trimmed(note)?.let { put("note", it) }
    })
    return StaffSubscriptionState.from(json.obj("subscription") ?: JSONObject())
}

// ── platform admin ────────────────────────────────────────────────────────

suspend fun Api.platformOverview(): PlatformOverview =
    PlatformOverview.from(get("/admin/overview").obj("overview") ?: JSONObject())

/**
 * A blank search term becomes null before it goes into the query map. Status defaults to "all".
 */
suspend fun Api.platformBusinesses(
    q: String? = null,
    status: String = "all",
    page: Int = 1,
): PlatformBusinessPage =
    PlatformBusinessPage.from(get("/admin/businesses", mapOf(
        "q" to v3Trimmed(q),
        "status" to status,
        "page" to page.coerceAtLeast(1).toString(),
    )))

suspend fun Api.platformBusiness(id: Long): PlatformBusiness =
    PlatformBusiness.from(get("/admin/businesses/$id").obj("business") ?: JSONObject())

suspend fun Api.createBusiness(businessName: String, ownerName: String, email: String, password: String): PlatformBusiness {
    val json = send("POST", "/admin/businesses", JSONObject().apply {
        put("business_name", businessName.trim())
        put("owner_name", ownerName.trim())
        put("email", email.trim())
        put("password", password)
    })
    return PlatformBusiness.from(json.obj("business") ?: JSONObject())
}

suspend fun Api.updateBusiness(
    id: Long, name: String? = null, ownerName: String? = null, ownerEmail: String? = null
): PlatformBusiness {
    // Only non-null fields are sent, so this is a partial update. A field is trimmed but still
    // sent even if it becomes empty, unlike the v3Trimmed fields elsewhere.
    val json = send("PATCH", "/admin/businesses/$id", JSONObject().apply {
        name?.let { put("name", it.trim()) }
        ownerName?.let { put("owner_name", it.trim()) }
        ownerEmail?.let { put("owner_email", it.trim()) }
    })
    return PlatformBusiness.from(json.obj("business") ?: JSONObject())
}

suspend fun Api.setBusinessActive(id: Long, active: Boolean): PlatformBusiness {
    // The flag selects the path: true posts to activate, false to deactivate.
    val verb = if (active) "activate" else "deactivate"
    return PlatformBusiness.from(send("POST", "/admin/businesses/$id/$verb").obj("business") ?: JSONObject())
}

suspend fun Api.setBusinessChatPrivacy(id: Long, enabled: Boolean): PlatformBusiness =
    PlatformBusiness.from(
        send("PATCH", "/admin/businesses/$id/chat-privacy", JSONObject().put("enabled", enabled))
            .obj("business") ?: JSONObject()
    )

suspend fun Api.resetOwnerPassword(id: Long, password: String) {
    // The password is sent untrimmed, as in createBusiness and joinRegister.
    send("POST", "/admin/businesses/$id/reset-password", JSONObject().put("password", password))
}

suspend fun Api.adminReleases(): ReleaseList {
    val json = get("/admin/releases")
    // Each release is paired with its own installed_count, and total_staff is read from the top
    // level of the response.
    return ReleaseList(
        json.arr("releases").mapObjects {
            OwnerRelease(Release.from(it), it.int("installed_count"))
        },
        json.int("total_staff"),
    )
}

suspend fun Api.setReleaseRequired(id: Long, required: Boolean): OwnerRelease {
    val json = send("PATCH", "/admin/releases/$id", JSONObject().put("require_update", required))
    // If release is missing, the empty object gives Release.from and int no data.
    val release = json.obj("release") ?: JSONObject()
    return OwnerRelease(Release.from(release), release.int("installed_count"))
}

suspend fun Api.deleteRelease(id: Long) {
    send("DELETE", "/admin/releases/$id")
}

suspend fun Api.platformDefaults(): PlatformDefaults =
    PlatformDefaults.from(get("/admin/settings-defaults"))

/**
 * The patch object is forwarded unchanged as the PUT body.
 */
suspend fun Api.updatePlatformDefaults(patch: JSONObject): PlatformDefaults =
    PlatformDefaults.from(send("PUT", "/admin/settings-defaults", patch))

suspend fun Api.platformAnnouncements(): List<PlatformAnnouncement> =
    get("/admin/announcements").arr("announcements").mapObjects { PlatformAnnouncement.from(it) }

suspend fun Api.createAnnouncement(body: String, linkUrl: String?, linkLabel: String?, active: Boolean): PlatformAnnouncement {
    // The body is trimmed and is_active is always sent. Link fields are omitted when blank.
    val json = send("POST", "/admin/announcements", JSONObject().apply {
        put("body", body.trim())
        put("is_active", active)
        v3Trimmed(linkUrl)?.let { put("link_url", it) }
        v3Trimmed(linkLabel)?.let { put("link_label", it) }
    })
    return PlatformAnnouncement.from(json.obj("announcement") ?: JSONObject())
}

suspend fun Api.updateAnnouncement(
    id: Long, body: String? = null, linkUrl: String? = null, linkLabel: String? = null, active: Boolean? = null
): PlatformAnnouncement {
    val json = send("PATCH", "/admin/announcements/$id", JSONObject().apply {
        body?.let { put("body", it.trim()) }
        // Unlike createAnnouncement, a blank link value here is sent as an empty string rather
        // than omitted. Only null leaves it out.
        linkUrl?.let { put("link_url", it.trim()) }
        linkLabel?.let { put("link_label", it.trim()) }
        active?.let { put("is_active", it) }
    })
    return PlatformAnnouncement.from(json.obj("announcement") ?: JSONObject())
}

suspend fun Api.deleteAnnouncement(id: Long) {
    // Nothing is returned; any error comes from send.
    send("DELETE", "/admin/announcements/$id")
}
