package com.pelnotix.staff.data

import android.os.Build
import com.pelnotix.staff.BuildConfig
import com.pelnotix.staff.push.DevicePrefs
import java.io.File
import java.io.IOException
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * REST client for /api/v1. Sends the Bearer token on every call.
 */
class Api(internal val store: Store, private val onUnauthorized: (String) -> Unit) {

    /**
     * Called when the server answers a gated request (402 subscription_required /
     * 403 approval_pending) with the gate code.
     */
    @Volatile var onGate: ((String) -> Unit)? = null

    /**
     * The 90 s write timeout is what bounds multipart uploads; reads are capped at 40 s.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .writeTimeout(90, TimeUnit.SECONDS)
        .build()

    /**
     * Trimming a trailing slash keeps "$root/api/v1" and "$root$d" from producing a double slash.
     * The system property `pelnotix.server` points a run at another server (the stand-in in stubs/).
     */
    internal val root = (System.getProperty("pelnotix.server") ?: BuildConfig.BASE_URL).trimEnd('/')
    private val base = "$root/api/v1"
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    // ── plumbing ──────────────────────────────────────────────────────

    /** Per-request builder with the Bearer header. */
    internal fun builder(path: String, query: Map<String, String?> = emptyMap()): Request.Builder {
        val url = "$base$path".toHttpUrl().newBuilder()
        // Null values are dropped, so an unset filter such as `q` or `group_id` is left out of the
        // URL instead of being sent empty.
        query.forEach { (k, v) -> if (v != null) url.addQueryParameter(k, v) }
        val rb = Request.Builder().url(url.build())
            .header("Accept", "application/json")
            .header("X-Requested-With", "fetch")
            // Wire-protocol version.
            .header("X-AQ-Client", CLIENT_VERSION)
        // An empty stored token sends no Authorization header at all.
        store.token?.let { if (it.isNotEmpty()) rb.header("Authorization", "Bearer $it") }
        return rb
    }

    /**
     * execute() blocks, so the call runs on the IO dispatcher.
     */
    internal suspend fun exec(rb: Request.Builder): JSONObject = withContext(Dispatchers.IO) {
        val resp = try {
            client.newCall(rb.build()).execute()
        } catch (_: IOException) {
            // A failure before any response is reported with status 0 and the fixed connection
            // message, so callers can tell it apart from HTTP errors.
            throw ApiException(0, NO_CONNECTION)
        }
        // `use` closes the response on every path, including each throw below.
        resp.use {
            val text = try { it.body?.string().orEmpty() } catch (_: IOException) {
                // Reading the body can also fail mid-stream; this is treated the same as no
                // connection.
                throw ApiException(0, NO_CONNECTION)
            }
            // A blank or non-JSON body becomes an empty object rather than an error. A successful
            // call with such a body returns `{}`, and a failed one falls back to the generic
            // message below.
            val obj = try { if (text.isBlank()) JSONObject() else JSONObject(text) } catch (_: Exception) { JSONObject() }
            if (it.isSuccessful) return@withContext obj
            val code = obj.str("code")?.trim()?.takeIf { c -> c.isNotEmpty() }
            // A 401 whose `code` is a revocation code means the session is dead.
            if (it.code == 401 && code != null && code in SessionGuard.REVOKE_CODES) {
                // Revocation is reported only while a token is held, so a 401 arriving after the
                // session was already cleared does not fire the callback again. Exceptions from
                // the callback are swallowed so that the ApiException below is still thrown.
                if (!store.token.isNullOrEmpty()) {
                    try { onUnauthorized(code) } catch (_: Exception) {}
                }
            }
            // App wall (billing / approval pending).
            val gated = (it.code == 402 && code == Api.GATE_SUBSCRIPTION) ||
                (it.code == 403 && code == Api.GATE_APPROVAL)
            if (gated && code != null) {
                try { onGate?.invoke(code) } catch (_: Exception) {}
            }
            // For example, a 500 with no message gives "Request failed (500)".
            val msg = obj.optString("message", "").ifBlank { "Request failed (${it.code})" }
            val errs = obj.optJSONObject("errors")
            when {
                // Order matters: a gated 402/403 is raised as GateException before the account
                // codes are checked, and `chat_private` is reached only when neither matched.
                gated && code != null -> throw GateException(it.code, msg, errs, code)
                code != null && code in ACCOUNT_CODES ->
                    throw AccountBlockedException(it.code, msg, errs, code)
                // This reads the raw `message` rather than `msg`, so a bare 403 shows
                // CHAT_PRIVATE_TEXT instead of "Request failed (403)".
                it.code == 403 && code == CHAT_PRIVATE ->
                    throw ChatPrivateException(obj.optString("message", "").ifBlank { CHAT_PRIVATE_TEXT })
                else -> throw ApiException(it.code, msg, errs, code)
            }
        }
    }

    internal suspend fun get(path: String, query: Map<String, String?> = emptyMap()): JSONObject =
        exec(builder(path, query).get())

    internal suspend fun send(method: String, path: String, body: JSONObject? = null): JSONObject {
        val rb = builder(path)
        // A null body is sent as `{}`, so POST, PUT and DELETE always carry a JSON body.
        val bytes = (body ?: JSONObject()).toString()
        return exec(rb.method(method, bytes.toRequestBody(jsonType)))
    }

    // ── auth ──────────────────────────────────────────────────────────

    suspend fun login(email: String, password: String): User {
        val body = JSONObject()
            .put("email", email.trim())
            .put("password", password)
            .put("device_name", Build.MODEL ?: "Android")
            .put("platform", "android")
            .put("app_version", BuildConfig.VERSION_NAME)
        return adoptSession(send("POST", "/auth/login", body))
    }

    /**
     * Persist a fresh session (token, user, account, realtime config, settings)
     * from an auth response and return its user.
     */
    internal fun adoptSession(r: JSONObject): User {
        // getString and getJSONObject throw if `token` or `user` is missing, before anything is
        // written, so the Store is left untouched on such a response.
        val tok = r.getString("token")
        val user = r.getJSONObject("user")
        store.token = tok
        store.userJson = user.toString()
        store.setAccount(obj(r, "account"))
        // When `realtime` or `settings` is absent, the previously stored value is kept, not
        // cleared.
        r.optJSONObject("realtime")?.let { store.realtimeJson = it.toString() }
        r.optJSONObject("settings")?.let { store.settingsJson = it.toString() }
        return User.from(user)
    }

    /**
     * Report a server revocation from a call that is NOT routed through [exec].
     */
    internal fun reportRevoked(code: String) {
        // Same guard as in [exec]: nothing is reported once the token is already gone.
        if (!store.token.isNullOrEmpty()) {
            try { onUnauthorized(code) } catch (_: Exception) {}
        }
    }

    suspend fun logout() {
        // Best-effort; failures are ignored.
        try { send("POST", "/auth/logout") } catch (_: Exception) {}
    }

    suspend fun me(): MeResult {
        // Mirror user, settings, realtime config and account into the Store and return them.
        val o = get("/me")
        val user = o.getJSONObject("user")
        store.userJson = user.toString()
        val settingsObj = o.optJSONObject("settings")
        settingsObj?.let { store.settingsJson = it.toString() }
        val realtimeObj = o.optJSONObject("realtime")
        realtimeObj?.let { store.realtimeJson = it.toString() }
        val accountObj = obj(o, "account")
        accountObj?.let { store.setAccount(it) }
        return MeResult(
            User.from(user),
            settingsObj?.let { Settings.from(it) } ?: store.settings,
            obj(o, "release")?.let { Release.from(it) },
            realtimeObj?.let { RealtimeConfig.from(it) } ?: store.realtimeConfig,
            accountObj?.let { AccountInfo.from(it) } ?: store.account,
        )
    }

    /**
     * Register this device's push token, together with the active notification
     * channel and the mute / quiet-hours preferences.
     */
    suspend fun registerDevice(fcmToken: String, channelId: String? = null, prefs: DevicePrefs? = null) {
        val body = JSONObject().put("fcm_token", fcmToken).put("platform", "android")
            .put("app_version", BuildConfig.VERSION_NAME).put("app_version_code", BuildConfig.VERSION_CODE)
            .put("device_name", Build.MODEL ?: "Android")
        // Send the active notification channel, if any.
        if (!channelId.isNullOrBlank()) body.put("channel_id", channelId)
        if (prefs != null) {
            // The full set of muted conversations, capped at the last 500.
            val muted = JSONArray()
            // Keeps the final 500 ids in the order mutedIds iterates; older ones beyond that are
            // not sent.
            prefs.mutedIds.toList().takeLast(500).forEach { muted.put(it) }
            body.put("muted_conversations", muted)
            // The offset at the current instant, in minutes, so daylight saving is included. For
            // example, UTC+05:30 gives 19_800_000 / 60_000 = 330, and zones west of UTC give
            // negative values.
            val offsetMin = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60_000
            body.put("quiet_hours", JSONObject()
                .put("enabled", prefs.quietEnabled).put("from", prefs.quietFrom)
                .put("to", prefs.quietTo).put("utc_offset_minutes", offsetMin))
        }
        send("POST", "/devices", body)
    }

    /**
     * Delete this device token server-side; failures are ignored.
     */
    suspend fun unregisterDevice(fcmToken: String) {
        try { send("DELETE", "/devices", JSONObject().put("fcm_token", fcmToken)) } catch (_: Exception) {}
    }

    // ── conversations ─────────────────────────────────────────────────

    suspend fun conversations(
        page: Int,
        filter: String = "all",
        q: String? = null,
        groupId: Long? = null,
    ): Pair<List<Conversation>, Boolean> {
        // A blank query means no search.
        val term = q?.trim()?.takeIf { it.isNotEmpty() }
        // A blank search term becomes null and is therefore omitted from the query.
        val o = get(
            "/conversations",
            mapOf(
                "filter" to filter,
                "page" to page.toString(),
                "q" to term,
                "group_id" to groupId?.toString(),
            ),
        )
        return arr(o, "conversations").mapObjects { Conversation.from(it) } to bool(o, "has_more")
    }

    /** Pin or unpin a conversation; returns the updated row. */
    suspend fun pinConversation(convId: Long, pinned: Boolean): Conversation {
        val o = send("POST", "/conversations/$convId/pin", JSONObject().put("pinned", pinned))
        return Conversation.from(o.getJSONObject("conversation"))
    }

    suspend fun thread(id: Long): ThreadData {
        val o = get("/conversations/$id")
        return ThreadData(
            Conversation.from(o.getJSONObject("conversation")),
            arr(o, "messages").mapObjects { Message.from(it) },
            bool(o, "has_more"),
            arr(o, "quick_replies").mapObjects { QuickReply(it.long("id"), it.str("text").orEmpty()) },
            arr(o, "pinned").mapObjects { PinRef.from(it) },
        )
    }

    suspend fun olderMessages(id: Long, before: Long): Pair<List<Message>, Boolean> {
        val o = get(
            "/conversations/$id/messages",
            mapOf("before" to before.toString(), "limit" to "50"),
        )
        return arr(o, "messages").mapObjects { Message.from(it) } to bool(o, "has_more")
    }

    /** Text send tagged with [clientUid]. */
    suspend fun sendText(convId: Long, clientUid: String, text: String, replyToId: Long?): Message {
        val body = JSONObject()
            .put("client_uid", clientUid)
            .put("type", "text")
            .put("body", text)
        // A reply id of 0 or less counts as no reply.
        if (replyToId != null && replyToId > 0) body.put("reply_to_id", replyToId)
        val o = send("POST", "/conversations/$convId/messages", body)
        return Message.from(o.getJSONObject("message"))
    }

    /** Media message, uploaded multipart (media + client_uid + type). */
    suspend fun sendMedia(
        convId: Long,
        clientUid: String,
        type: String,
        file: File,
        mime: String,
        durationMs: Long?,
        caption: String?,
        replyToId: Long?,
        /** Explicit filename to send; a null or blank one falls back to the file's name. */
        fileName: String? = null,
    ): Message {
        val mb = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("client_uid", clientUid)
            .addFormDataPart("type", type)
        if (!caption.isNullOrBlank()) mb.addFormDataPart("body", caption)
        // Only null is omitted; a duration of 0 is still sent.
        if (durationMs != null) mb.addFormDataPart("duration_ms", durationMs.toString())
        if (replyToId != null && replyToId > 0) mb.addFormDataPart("reply_to_id", replyToId.toString())
        mb.addFormDataPart(
            "media",
            fileName?.takeIf { it.isNotBlank() } ?: file.name,
            file.asRequestBody(mime.toMediaType()),
        )
        val rb = builder("/conversations/$convId/messages").post(mb.build())
        val o = exec(rb)
        return Message.from(o.getJSONObject("message"))
    }

    /** Advance the read watermark. */
    suspend fun markRead(convId: Long, upToId: Long) {
        send("POST", "/conversations/$convId/read", JSONObject().put("up_to_id", upToId))
    }

    /** Send the current typing state. */
    suspend fun typing(convId: Long, state: String) {
        send("POST", "/conversations/$convId/typing", JSONObject().put("state", state))
    }

    /** React with an emoji, or pass null to clear. Returns the updated message. */
    suspend fun react(messageId: Long, emoji: String?): Message {
        // JSONObject.NULL keeps the key and sends `"emoji": null`. Putting a plain null would
        // remove the key from the object instead.
        val body = JSONObject().put("emoji", emoji ?: JSONObject.NULL)
        val o = send("POST", "/messages/$messageId/reaction", body)
        return Message.from(o.getJSONObject("message"))
    }

    /** Set the customer's nickname. Returns the customer. */
    suspend fun renameCustomer(customerId: Long, nickname: String): Customer {
        val o = send("PATCH", "/customers/$customerId", JSONObject().put("nickname", nickname))
        return Customer.from(o.getJSONObject("customer"))
    }
    /** Update any subset of a customer's fields; only the keys present are sent. Returns the customer. */
    suspend fun updateCustomer(
        customerId: Long, nickname: String? = null, note: String? = null, blocked: Boolean? = null,
        staffId: Long? = null,
    ): Customer {
        val body = JSONObject()
        // Null means leave unchanged. An empty string is sent, so it clears the field.
        if (nickname != null) body.put("nickname", nickname)
        if (note != null) body.put("note", note)
        if (blocked != null) body.put("blocked", blocked)
        if (staffId != null) body.put("staff_id", staffId)
        val o = send("PATCH", "/customers/$customerId", body)
        return Customer.from(o.getJSONObject("customer"))
    }

    suspend fun customers(page: Int, q: String? = null): Pair<List<CustomerRow>, Boolean> {
        val term = q?.trim()?.takeIf { it.isNotEmpty() }
        val o = get("/customers", mapOf("page" to page.toString(), "q" to term))
        return arr(o, "customers").mapObjects { CustomerRow.from(it) } to bool(o, "has_more")
    }

    suspend fun quickReplies(): List<QuickReply> {
        val o = get("/quick-replies")
        // Accepts the list under either `items` or `quick_replies`.
        val list = arr(o, "items") ?: arr(o, "quick_replies")
        return list.mapObjects { QuickReply(it.long("id"), it.str("text").orEmpty()) }
    }

    /** Create one quick reply; returns it with its server-assigned id. */
    suspend fun addQuickReply(text: String): QuickReply {
        val o = send("POST", "/quick-replies", JSONObject().put("text", text))
        // Accepts the item wrapped under `item` or at the top level. A missing text falls back to
        // what was sent.
        val item = obj(o, "item") ?: o
        return QuickReply(item.long("id"), item.str("text") ?: text)
    }

    /** Delete one quick reply by id. */
    suspend fun deleteQuickReply(id: Long) {
        send("DELETE", "/quick-replies/$id")
    }

    /** This staff's own activity counters. */
    suspend fun stats(): StaffStats = StaffStats.from(get("/stats"))

    /** Recent announcements. */
    suspend fun announcements(limit: Int = 10): List<Announcement> {
        val o = get("/announcements", mapOf("limit" to limit.toString()))
        return arr(o, "announcements").mapObjects { Announcement.from(it) }
    }

    /** Recent broadcasts. */
    suspend fun broadcasts(): List<BroadcastItem> {
        val o = get("/broadcasts")
        return arr(o, "broadcasts").mapObjects { BroadcastItem.from(it) }
    }

    /** Compose + send a broadcast (title and image optional). */
    suspend fun createBroadcast(
        title: String?,
        body: String,
        image: File?,
        imageMime: String?,
        sendPush: Boolean,
        audience: String = "my_customers",
        teamId: Long? = null,
        groupId: Long? = null,
    ): BroadcastItem {
        val mb = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("audience", audience)
            .addFormDataPart("body", body)
            .addFormDataPart("send_push", if (sendPush) "1" else "0")
        // Scope ids are sent only when given.
        if (teamId != null) mb.addFormDataPart("team_id", teamId.toString())
        if (groupId != null) mb.addFormDataPart("group_id", groupId.toString())
        if (!title.isNullOrBlank()) mb.addFormDataPart("title", title)
        // The image is sent only when its MIME type is known too; otherwise it is dropped and the
        // broadcast goes out without it.
        if (image != null && !imageMime.isNullOrBlank()) {
            mb.addFormDataPart("image", image.name, image.asRequestBody(imageMime.toMediaType()))
        }
        val o = exec(builder("/broadcasts").post(mb.build()))
        return BroadcastItem.from(o.getJSONObject("broadcast"))
    }

    /** Rename and/or change own password. */
    suspend fun updateProfile(name: String?, currentPassword: String? = null, newPassword: String? = null): User {
        val body = JSONObject()
        if (name != null) body.put("name", name)
        // Password fields are sent only with a new password. A null current password is sent as ""
        // so that the key is always present.
        if (!newPassword.isNullOrEmpty()) {
            body.put("current_password", currentPassword ?: "")
            body.put("password", newPassword)
        }
        val o = send("PUT", "/me/profile", body)
        val user = o.getJSONObject("user")
        store.userJson = user.toString()
        return User.from(user)
    }

    /** Upload a new profile photo (multipart). Returns the updated user. */
    suspend fun uploadAvatar(file: File, mime: String): User {
        val mb = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("avatar", file.name, file.asRequestBody(mime.toMediaType()))
        val o = exec(builder("/me/avatar").post(mb.build()))
        val user = o.getJSONObject("user")
        store.userJson = user.toString()
        return User.from(user)
    }

    /** Ask the server for a test push toward this device. */
    suspend fun pushTest(fcmToken: String?): PushTestResult {
        val body = JSONObject()
        if (!fcmToken.isNullOrEmpty()) body.put("fcm_token", fcmToken)
        return PushTestResult.from(send("POST", "/push/test", body))
    }

    /** Read this member's share link. */
    suspend fun myLink(): LinkData = parseLink(get("/staff/me/link"))

    /** Save this member's link override. When [useDefault] the message fields are not sent. */
    suspend fun saveLink(useDefault: Boolean, welcome: String?, starters: List<String>, away: String?): LinkData {
        // With the default in use, only the flag is sent and any stored override text is left to
        // the server.
        val body = JSONObject().put("use_default", useDefault)
        if (!useDefault) {
            // With org.json, putting a null value removes the key, so a null welcome or away
            // message is omitted rather than sent as null.
            body.put("welcome_message", welcome)
            val arrStarters = JSONArray()
            for (s in starters) arrStarters.put(s)
            body.put("starters", arrStarters)
            body.put("away_message", away)
        }
        return parseLink(send("PUT", "/staff/me/link", body))
    }

    private fun parseLink(r: JSONObject): LinkData {
        // A missing `effective` block yields empty strings and an empty starter list, never null.
        val eff = obj(r, "effective") ?: JSONObject()
        return LinkData(
            slug = r.str("slug") ?: "",
            url = r.str("url") ?: "",
            welcomeMessage = r.str("welcome_message"),
            starters = arr(r, "starters")?.mapStrings(),
            awayMessage = r.str("away_message"),
            useDefault = bool(r, "use_default", true),
            canEdit = bool(r, "can_edit", true),
            effectiveWelcome = eff.str("welcome") ?: "",
            effectiveStarters = arr(eff, "starters").mapStrings(),
            effectiveAway = eff.str("away") ?: "",
        )
    }

    /** Set this member's own availability; returns the updated user. */
    suspend fun setOnline(online: Boolean): User {
        val o = send("PUT", "/me/status", JSONObject().put("online", online))
        val user = o.getJSONObject("user")
        store.userJson = user.toString()
        return User.from(user)
    }

    suspend fun latestRelease(): Release? = obj(get("/app/latest"), "release")?.let { Release.from(it) }

    /** Resolve a release's download URL to an absolute one. */
    fun downloadUrl(release: Release): String {
        val d = release.downloadUrl
        return when {
            // Absolute URLs are used as is. "/files/a.apk" becomes root + "/files/a.apk". Anything
            // else, including an empty value, falls back to the download endpoint for the release
            // id.
            d.startsWith("http://") || d.startsWith("https://") -> d
            d.startsWith("/") -> "$root$d" // server-relative → resolve against the root
            else -> "$base/app/download/${release.id}"
        }
    }

    // ── durable event catch-up ────────────────────────────────────────

    /** Durable events since [since] as a batch + the next cursor. */
    suspend fun sync(since: Long): Pair<List<RtEvent>, Long> {
        val o = get("/sync", mapOf("since" to since.toString()))
        val events = arr(o, "events").mapObjects {
            RtEvent(it.str("type").orEmpty(), obj(it, "payload") ?: JSONObject())
        }
        // A missing `cursor` falls back to [since], so the next call asks from the same point
        // instead of rewinding to 0.
        return events to o.long("cursor", since)
    }

    // ── realtime push-channel auth ────────────────────────────────────

    suspend fun realtimeAuth(socketId: String, channel: String): String {
        val o = send(
            "POST", "/realtime/auth",
            JSONObject().put("socket_id", socketId).put("channel_name", channel),
        )
        return o.getString("auth")
    }

    companion object {
        private const val NO_CONNECTION = "No connection. Check your internet and try again."
        // Account/workspace states returned as the top-level `code`.
        val ACCOUNT_CODES = setOf(
            "approval_rejected", "business_disabled", "update_required",
            "admin_only", "not_for_admin",
        )
        // Wire-protocol version sent as the `X-AQ-Client` header.
        const val CLIENT_VERSION = "30"
        // App-access gate codes.
        const val GATE_SUBSCRIPTION = "subscription_required"
        const val GATE_APPROVAL = "approval_pending"
        const val CHAT_PRIVATE = "chat_private"
        /** Badge text for private chats. */
        const val CHAT_PRIVATE_BADGE = "Chats are private to staff \u2014 set by the platform admin."
        /** Inline note where the server sends no human message with the 403. */
        const val CHAT_PRIVATE_TEXT = "Chats are private to staff in this business."

    }
}
