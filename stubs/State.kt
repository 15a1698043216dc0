// Stand-in for the app's backend server, for tests and local runs; not the real server.
// In-memory state (guarded by synchronizing on the State object), seed loading, the
// JSON shapes the app parses, event fan-out (realtime + /sync log) and the FCM record.
package stubs

import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

fun now(): Long = System.currentTimeMillis()
private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
fun iso(ms: Long?): String? = ms?.let { ISO.format(Instant.ofEpochMilli(it)) }
fun today(): LocalDate = LocalDate.now(ZoneOffset.UTC)
fun initials(name: String) =
    name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }.ifEmpty { "?" }
fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
// java.util.Random, not kotlin.random: under Robolectric the stand-in starts before Android's Build is readable.
private val rnd = java.util.Random()
fun randomCode(n: Int) = (1..n).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[rnd.nextInt(32)] }.joinToString("")
const val HOUR = 3_600_000L
const val DAY = 24 * HOUR

class Business(val id: Long, var name: String) {
    var isActive = true; var deactivatedAt: Long? = null; var createdAt = now(); var lastActiveAt: Long? = null
    var chatPrivacy = false; var chatPrivacyChangedAt: Long? = null
    var ownerId = 0L
    var settings = JSONObject()   // the owner settings blob (GET /owner/settings keys)
    var sub = JSONObject()        // staff subscription settings
    var joinCode = randomCode(12); var joinEnabled = true; var joinResetAt: Long? = null
}

class User(val id: Long, var businessId: Long, var role: String, var name: String, var email: String, var password: String) {
    var slug: String? = null; var slugChangedAt: Long? = null
    val aliases = mutableListOf<Pair<String, Long>>()   // old slug, expires at
    var avatarUrl: String? = null; var online = true; var lastActiveAt: Long? = null
    var canEditWelcome = true; var canBroadcast = false; var verifiedAt: Long? = null; var canChangeSlug = true
    var canCreateGroups = true; var canCall = true; var isActive = true
    var approval = "approved"; var approvalNote: String? = null; var joinedVia = "manual"
    var useDefaultLink = true; var welcome: String? = null; var starters = listOf<String>(); var away: String? = null
    var social = listOf<Pair<String, String>>()
    var subUntil: LocalDate? = null
    var appVersionCode: Int? = null
    var createdAt = now()
    val verified get() = verifiedAt != null
}

class Customer(val id: Long, val businessId: Long, var staffId: Long) {
    var uuid = UUID.randomUUID().toString(); var name: String? = null; var nickname: String? = null
    var email: String? = null; var countryCode: String? = null; var countryName: String? = null
    var isRegistered = false; var online = false; var lastSeenAt: Long? = null; var blocked = false
    var note: String? = null; var avatarUrl: String? = null; val labels = mutableSetOf<Long>()
    var pushState: String? = null; var pushPlatform: String? = null
}

class Conv(val id: Long, val customerId: Long, var staffId: Long) {
    var status = "open"; var resolvedAt: Long? = null; var updatedAt = now()
    val pinned = mutableSetOf<Long>()                 // user ids
    val muted = HashMap<Long, Long>()                 // user id -> muted until (Long.MAX_VALUE = always)
    val read = HashMap<Long, Long>()                  // user id -> read up to message id
    var customerRead = 0L
    val msgs = mutableListOf<Msg>()
}

class Media(val id: Long, val bytes: ByteArray, val mime: String, val name: String, val durationMs: Long? = null)

/** A direct (groupId 0) or group message. */
class Msg(val id: Long, val convId: Long, val groupId: Long, var type: String = "text") {
    var clientUid: String? = null
    var senderType = "system"; var senderId: Long? = null; var senderKey: String? = null
    var body: String? = null; var media: Media? = null; var replyTo: Long? = null
    val reactions = LinkedHashMap<String, String>()   // reactor key -> emoji
    var createdAt = now(); var editedAt: Long? = null; var deleted = false; var deletedBy: String? = null
    var forwarded = false; var pinnedAt: Long? = null; var isWelcome = false; var isAuto = false
    var callId: Long? = null; var mentions = listOf<String>(); var system: JSONObject? = null
}

class Group(val id: Long, val businessId: Long, var name: String) {
    var description: String? = null; var avatarUrl: String? = null; var createdAt = now(); var createdById = 0L
    var membersVisible = true; var sendPolicy = "all"; var joinApproval = false; var inviteEnabled = true
    var historyVisible = true; var privacyVersion = 1; var deleted = false
    var inviteToken = randomCode(10); var inviteResetAt: Long? = null
    val members = mutableListOf<Member>()
    val msgs = mutableListOf<Msg>()
}

class Member(val id: Long, val kind: String, val userId: Long?, val customerId: Long?) {
    val key = "k$id"
    var role = "member"; var isCreator = false; var active = true; var color = (id % 12).toInt()
    var joinedAt = now(); var joinedVia = "added"; var addedByName: String? = null
    var lastRead = 0L; var visibleFrom = 0L; var mutedUntil: Long? = null; var pinned = false
}

class JoinReq(val id: Long, val groupId: Long, val customerId: Long) { var status = "pending"; var createdAt = now() }
class Label(val id: Long, val businessId: Long, var name: String, var color: String)
class Team(val id: Long, val businessId: Long, var name: String, var color: String) { var members = mutableListOf<Long>() }
class QuickReply(val id: Long, val userId: Long, val text: String)
class Broadcast(val id: Long, val businessId: Long, val userId: Long, val audience: String) {
    var teamId: Long? = null; var groupId: Long? = null; var title: String? = null; var body = ""
    var imageUrl: String? = null; var sendPush = true; var recipients = 0; var createdAt = now(); var label = ""
    var staffIds = listOf<Long>()   // team_staff audience: who sees it in /announcements
}
class Review(val id: Long, val businessId: Long, val customerId: Long, val staffId: Long, val rating: Int, val comment: String?) {
    var hidden = false; var createdAt = now(); var updatedAt = now()
}
class Report(val id: Long, val businessId: Long, val kind: String) {
    var reporterType = "staff"; var reason = "other"; var details: String? = null; var status = "open"
    var ownerNote: String? = null; var staffId: Long? = null; var customerId: Long? = null
    var convId: Long? = null; var messageId: Long? = null; var groupId: Long? = null; var groupMessageId: Long? = null
    var reporterId: Long? = null; var handledBy: String? = null; var handledAt: Long? = null
    var createdAt = now(); var updatedAt = now()
}
class SubEntry(val id: Long, val userId: Long, val kind: String) {
    var periodDays: Int? = null; var amount: Double? = null; var currency: String? = null; var note: String? = null
    var proofUrl: String? = null; var status = "pending"; var createdAt = now(); var createdBy: Long? = null
    var reviewedAt: Long? = null; var reviewedBy: Long? = null; var reviewNote: String? = null
    var periodStart: LocalDate? = null; var periodEnd: LocalDate? = null
}
class Release(val id: Long, val versionName: String, val versionCode: Int, val notes: String, val bytes: ByteArray) {
    val sha = sha256(bytes); var requireUpdate = false; var publishedAt = now()
}
class PlatformAnn(val id: Long, var body: String) {
    var linkUrl: String? = null; var linkLabel: String? = null; var isActive = true; var createdAt = now(); var updatedAt = now()
}
class Star(val userId: Long, val kind: String, val messageId: Long, val at: Long)
class Device(val token: String, var userId: Long) { var muted = setOf<Long>(); var channelId: String? = null; var quietHours: JSONObject? = null }
class CallRec(val id: Long, val convId: Long, val kind: String, val fromCustomer: Boolean, val staffId: Long, val customerId: Long) {
    var status = "ringing"; val startedAt = now(); val ringDeadline = startedAt + 45_000
    var pickedUp = false; var answeredAt: Long? = null; var endedAt: Long? = null; var endReason: String? = null
    val tickets = mutableSetOf<String>()
    val live get() = status == "ringing" || status == "answered"
}
class Event(val seq: Long, val userId: Long, val type: String, val payload: JSONObject)

class State(seedText: String) {
    @Volatile var root = "http://127.0.0.1:0"
    var port = 0
    val realtimeKey: String
    val realtimeSecret = "stub-secret-" + randomCode(8)
    val sockets = Sockets(this)
    private var seq = 1000L
    fun nid() = ++seq

    var defaults = JSONObject()
    val businesses = LinkedHashMap<Long, Business>()
    val users = LinkedHashMap<Long, User>()
    val sessions = HashMap<String, Long>()
    val revoked = HashMap<String, String>()
    val customers = LinkedHashMap<Long, Customer>()
    val convs = LinkedHashMap<Long, Conv>()
    val msgs = HashMap<Long, Msg>()
    val groups = LinkedHashMap<Long, Group>()
    val joinReqs = mutableListOf<JoinReq>()
    val media = HashMap<Long, Media>()
    val labels = LinkedHashMap<Long, Label>()
    val teams = LinkedHashMap<Long, Team>()
    val quickReplies = mutableListOf<QuickReply>()
    val broadcasts = mutableListOf<Broadcast>()
    val reviews = mutableListOf<Review>()
    val reports = mutableListOf<Report>()
    val subEntries = mutableListOf<SubEntry>()
    val releases = mutableListOf<Release>()
    val platformAnns = mutableListOf<PlatformAnn>()
    val stars = mutableListOf<Star>()
    val devices = LinkedHashMap<String, Device>()
    val calls = LinkedHashMap<Long, CallRec>()
    val events = mutableListOf<Event>()
    private var eventSeq = 0L
    val pushes = mutableListOf<Pair<String, Map<String, String>>>()

    init {
        val s = JSONObject(seedText)
        realtimeKey = s.optString("realtime_key", "stub-key")
        defaults = s.getJSONObject("platform_defaults")
        fun ago(o: JSONObject) = now() - (o.optLong("minutes_ago", 0) * 60_000) - o.optLong("days_ago", 0) * DAY
        for (o in s.objs("users")) {
            val u = User(o.getLong("id"), o.optLong("business_id"), o.getString("role"), o.getString("name"), o.getString("email"), o.getString("password"))
            users[u.id] = u
            u.slug = o.s("slug"); u.canBroadcast = o.optBoolean("can_broadcast"); u.canCall = o.optBoolean("can_call", true)
            if (o.optBoolean("verified")) u.verifiedAt = now() - 30 * DAY
            u.approval = o.optString("approval", "approved"); u.joinedVia = o.optString("joined_via", "manual")
            o.l("sub_days_left")?.let { u.subUntil = today().plusDays(it) }
            u.createdAt = ago(o)
        }
        for (o in s.objs("businesses")) {
            val b = Business(o.getLong("id"), o.getString("name"))
            businesses[b.id] = b
            b.ownerId = o.getLong("owner_id"); b.chatPrivacy = o.optBoolean("chat_privacy")
            b.joinCode = o.optString("join_code", b.joinCode); b.sub = o.optJSONObject("subscription") ?: JSONObject()
            b.settings = defaultSettings(b.name)
            o.optJSONObject("settings")?.let { p -> p.keys().forEach { b.settings.put(it, p.get(it)) } }
            b.createdAt = ago(o)
        }
        for (o in s.objs("teams")) {
            val t = Team(o.getLong("id"), o.getLong("business_id"), o.getString("name"), o.optString("color", "#0E7A6D"))
            t.members = o.longs("member_ids").toMutableList(); teams[t.id] = t
        }
        for (o in s.objs("labels")) labels[o.getLong("id")] = Label(o.getLong("id"), o.getLong("business_id"), o.getString("name"), o.optString("color", "#0E7A6D"))
        for (o in s.objs("customers")) {
            val c = Customer(o.getLong("id"), o.getLong("business_id"), o.getLong("staff_id"))
            customers[c.id] = c
            c.name = o.s("name"); c.nickname = o.s("nickname"); c.email = o.s("email"); c.countryCode = o.s("country_code")
            c.countryName = o.s("country_name"); c.isRegistered = o.optBoolean("is_registered"); c.online = o.optBoolean("online")
            c.note = o.s("note"); c.pushState = o.s("push_state"); c.pushPlatform = o.s("push_platform"); c.lastSeenAt = now() - HOUR
            c.labels += o.longs("label_ids")
            val cv = Conv(nid(), c.id, c.staffId); convs[cv.id] = cv
            for (m in o.objs("messages")) {
                val msg = Msg(nid(), cv.id, 0)
                msg.senderType = m.getString("from"); msg.senderId = if (msg.senderType == "customer") c.id else c.staffId
                msg.body = m.getString("body"); msg.createdAt = ago(m); msg.isWelcome = m.optBoolean("welcome")
                addMsg(msg); cv.updatedAt = msg.createdAt
                if (msg.senderType == "staff" || m.optBoolean("read")) cv.read[c.staffId] = msg.id
                if (msg.senderType == "customer") cv.customerRead = cv.msgs.filter { it.senderType == "staff" }.maxOfOrNull { it.id } ?: 0
            }
            cv.status = o.optString("status", "open")
        }
        for (o in s.objs("group_chats")) {
            val g = Group(o.getLong("id"), o.getLong("business_id"), o.getString("name"))
            groups[g.id] = g
            g.description = o.s("description"); g.createdById = o.getLong("created_by"); g.createdAt = ago(o)
            applyPreset(g, o.optString("preset", "group"))
            for (m in o.objs("members")) {
                val mem = Member(nid(), if (m.has("user_id")) "staff" else "customer", m.l("user_id"), m.l("customer_id"))
                mem.role = m.optString("role", "member"); mem.isCreator = m.optBoolean("creator"); mem.joinedAt = g.createdAt
                g.members += mem
            }
            sysMsg(g, "created", "${users[g.createdById]?.name} created the group", keyOfUser(g, g.createdById), emptyList(), false).createdAt = g.createdAt
            for (m in o.objs("messages")) {
                val mem = m.l("from_user")?.let { keyOfUser(g, it) } ?: g.members.first { it.customerId == m.l("from_customer") }.key
                val msg = Msg(nid(), 0, g.id); msg.senderKey = mem; msg.body = m.getString("body"); msg.createdAt = ago(m)
                msg.senderType = memberByKey(g, mem)!!.kind
                addMsg(msg)
                memberByKey(g, mem)!!.lastRead = msg.id
            }
            for (r in o.objs("join_requests")) joinReqs += JoinReq(nid(), g.id, r.getLong("customer_id")).also { it.createdAt = ago(r) }
        }
        for (o in s.objs("quick_replies")) quickReplies += QuickReply(nid(), o.getLong("user_id"), o.getString("text"))
        for (o in s.objs("reviews")) reviews += Review(nid(), o.getLong("business_id"), o.getLong("customer_id"), o.getLong("staff_id"), o.getInt("rating"), o.s("comment")).also { it.createdAt = ago(o); it.updatedAt = it.createdAt }
        for (o in s.objs("reports")) reports += Report(nid(), o.getLong("business_id"), "direct").also {
            it.reporterType = o.optString("reporter_type", "customer"); it.reason = o.getString("reason"); it.details = o.s("details")
            it.customerId = o.l("customer_id"); it.staffId = o.l("staff_id"); it.createdAt = ago(o); it.updatedAt = it.createdAt
            it.convId = convs.values.firstOrNull { c -> c.customerId == it.customerId }?.id
        }
        for (o in s.objs("broadcasts")) broadcasts += Broadcast(nid(), o.getLong("business_id"), o.getLong("user_id"), o.getString("audience")).also {
            it.title = o.s("title"); it.body = o.getString("body"); it.teamId = o.l("team_id"); it.createdAt = ago(o)
            it.staffIds = teams[it.teamId]?.members?.toList() ?: emptyList(); it.recipients = it.staffIds.size
            it.label = audienceLabel(it.audience, it.teamId, null)
        }
        for (o in s.objs("releases")) releases += Release(o.getLong("id"), o.getString("version_name"), o.getInt("version_code"), o.optString("notes"), fakeApk(o.optInt("apk_size", 4096))).also {
            it.requireUpdate = o.optBoolean("require_update"); it.publishedAt = ago(o)
        }
        for (o in s.objs("platform_announcements")) platformAnns += PlatformAnn(nid(), o.getString("body")).also {
            it.linkUrl = o.s("link_url"); it.linkLabel = o.s("link_label"); it.isActive = o.optBoolean("is_active", true)
        }
    }

    private fun JSONObject.objs(k: String): List<JSONObject> {
        val a = optJSONArray(k) ?: return emptyList()
        return (0 until a.length()).map { a.getJSONObject(it) }
    }

    /** A small zip file standing in for an APK. */
    private fun fakeApk(size: Int): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z ->
            z.putNextEntry(ZipEntry("AndroidManifest.xml"))
            z.write(ByteArray(size) { (it % 251).toByte() })
            z.closeEntry()
        }
        return out.toByteArray()
    }

    fun defaultSettings(name: String): JSONObject {
        val days = JSONObject()
        for (d in listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun"))
            days.put(d, jo("on" to (d != "sat" && d != "sun"), "open" to "09:00", "close" to "18:00"))
        val o = jo(
            "business_name" to name, "default_welcome" to "Hi! How can we help you today?",
            "default_starters" to ja(listOf("Where is my order?", "I have a question")),
            "away_message" to "We are away right now and will reply soon.",
            "hours" to jo("enabled" to false, "timezone" to "Asia/Karachi", "days" to days),
            "slug_cooldown_days" to 7, "calls_enabled" to true, "require_install_push" to true,
        )
        defaults.keys().forEach { o.put(it, defaults.get(it)) }
        return o
    }

    // lookups

    fun biz(u: User) = businesses[u.businessId]
    fun bizUsers(bid: Long) = users.values.filter { it.businessId == bid && it.role != "admin" }
    fun owners(bid: Long) = bizUsers(bid).filter { it.role == "owner" }
    fun staffOf(bid: Long) = bizUsers(bid).filter { it.role == "staff" && it.approval != "rejected" }
    fun setting(bid: Long, k: String): Any? = businesses[bid]?.settings?.opt(k)
    fun settingOn(bid: Long, k: String) = setting(bid, k) as? Boolean ?: true
    fun displayName(c: Customer) = c.nickname?.takeIf { it.isNotBlank() } ?: c.name?.takeIf { it.isNotBlank() } ?: "Guest"
    fun mediaUrl(m: Media) = "$root/media/${m.id}/${URLEncoder.encode(m.name, "UTF-8").replace("+", "%20")}"
    fun linkUrl(u: User) = "$root/c/${u.slug ?: u.id}"

    fun addMsg(m: Msg) {
        msgs[m.id] = m
        if (m.groupId > 0) groups[m.groupId]!!.msgs += m else convs[m.convId]!!.msgs += m
    }

    fun storeMedia(p: Part, durationMs: Long? = null): Media {
        val m = Media(nid(), p.bytes, p.type ?: "application/octet-stream", p.filename?.ifBlank { null } ?: "file", durationMs)
        media[m.id] = m
        return m
    }

    fun serveMedia(path: String, download: Boolean): MockResponse {
        val m = path.split('/').getOrNull(2)?.toLongOrNull()?.let { media[it] } ?: notFound()
        return bytes(m.mime, m.bytes, if (download) mapOf("Content-Disposition" to "attachment; filename=\"${m.name}\"") else emptyMap())
    }

    // account state

    fun accountBlock(u: User): Pair<String, String>? = when {
        u.role != "admin" && biz(u)?.isActive == false -> "business_disabled" to "This business is turned off. Please contact the platform admin."
        !u.isActive -> "account_disabled" to "Your account was turned off by the owner."
        u.approval == "rejected" -> "approval_rejected" to "Your request to join was declined."
        else -> null
    }

    fun revokeTokens(u: User, code: String) {
        sessions.filterValues { it == u.id }.keys.forEach { sessions.remove(it); revoked[it] = code }
    }

    fun subOn(bid: Long) = businesses[bid]?.sub?.optBoolean("enabled") == true
    private fun graceDays(u: User) = biz(u)?.sub?.optInt("grace_days") ?: 0

    fun subStatus(u: User): String {
        if (u.role != "staff" || !subOn(u.businessId)) return "none"
        val until = u.subUntil ?: return "expired"
        val t = today()
        return when {
            !t.isAfter(until) -> "active"
            !t.isAfter(until.plusDays(graceDays(u).toLong())) -> "grace"
            else -> "expired"
        }
    }

    fun gate(u: User) = when {
        u.role == "staff" && u.approval == "pending" -> "approval_pending"
        u.role == "staff" && subStatus(u) == "expired" -> "subscription_required"
        else -> "none"
    }

    fun pendingSub(u: User) = subEntries.firstOrNull { it.userId == u.id && it.kind == "request" && it.status == "pending" }

    fun subscriptionJson(u: User): JSONObject {
        val s = biz(u)?.sub ?: JSONObject()
        val st = subStatus(u)
        val until = u.subUntil
        val graceUntil = until?.plusDays(graceDays(u).toLong())
        return jo(
            "enabled" to subOn(u.businessId), "status" to st, "until" to until?.toString(),
            "days_left" to if (st == "active") (until!!.toEpochDay() - today().toEpochDay()).toInt() else null,
            "grace_until" to graceUntil?.toString(),
            "grace_days_left" to if (st == "grace") (graceUntil!!.toEpochDay() - today().toEpochDay()).toInt() else null,
            "amount" to s.opt("amount") as? Number, "currency" to s.s("currency"), "period_days" to s.optInt("period_days", 30),
            "instructions" to s.s("instructions"),
            "pending_request" to pendingSub(u)?.let { jo("id" to it.id, "created_at" to iso(it.createdAt), "note" to it.note) },
            "today" to today().toString(),
        )
    }

    fun staffSubJson(u: User) = jo(
        "status" to subStatus(u), "until" to u.subUntil?.toString(),
        "days_left" to u.subUntil?.let { (it.toEpochDay() - today().toEpochDay()).toInt() }?.takeIf { subStatus(u) == "active" },
        "grace_until" to u.subUntil?.plusDays(graceDays(u).toLong())?.toString(), "pending_request_id" to pendingSub(u)?.id,
    )

    fun pendingApplicants(bid: Long) = bizUsers(bid).count { it.role == "staff" && it.approval == "pending" }
    fun pendingSubRequests(bid: Long) = subEntries.count { it.status == "pending" && it.kind == "request" && users[it.userId]?.businessId == bid }

    fun accountJson(u: User): JSONObject {
        val b = biz(u)
        return jo(
            "role" to u.role,
            "business" to b?.let { bizRef(it) },
            "approval" to jo("status" to u.approval, "note" to u.approvalNote),
            "subscription" to if (u.role == "staff") subscriptionJson(u) else null,
            "gate" to gate(u),
            "announcement" to if (u.role == "owner") platformAnns.lastOrNull { it.isActive }?.let { annJson(it) } else null,
            "requests" to if (u.role == "owner") jo("staff_join" to pendingApplicants(u.businessId), "subscription" to pendingSubRequests(u.businessId)) else null,
        )
    }

    fun bizRef(b: Business) = jo("id" to b.id, "name" to b.name, "is_active" to b.isActive, "chat_privacy" to b.chatPrivacy)

    fun annJson(a: PlatformAnn) = jo(
        "id" to a.id, "body" to a.body, "link_url" to a.linkUrl, "link_label" to a.linkLabel, "is_active" to a.isActive,
        "created_at" to iso(a.createdAt), "updated_at" to iso(a.updatedAt),
    )

    /** The app's settings blob (GET /me `settings`). */
    fun appSettings(u: User): JSONObject {
        val s = biz(u)?.settings ?: defaults
        return jo(
            "business_name" to (biz(u)?.name ?: ""), "tone" to s.optString("tone", "chime"), "groups_enabled" to s.optBoolean("groups_enabled", true),
            "max_group_members" to MAX_GROUP_MEMBERS, "reviews_enabled" to s.optBoolean("reviews_enabled", true),
            "file_exts" to ja(listOf("pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt", "csv", "zip")), "max_file_mb" to s.optInt("max_file_mb", 20),
        )
    }

    fun realtimeJson() = jo("key" to realtimeKey, "host" to "127.0.0.1", "port" to port, "scheme" to "http")

    fun latestRelease() = releases.maxByOrNull { it.versionCode }

    /** A release; with [among], also how many of those users run it. */
    fun releaseJson(r: Release, among: List<User>? = null) = jo(
        "id" to r.id, "version_name" to r.versionName, "version_code" to r.versionCode, "notes" to r.notes,
        "size" to r.bytes.size, "sha256" to r.sha, "require_update" to r.requireUpdate, "published_at" to iso(r.publishedAt),
        "download_url" to "$root/api/v1/app/download/${r.id}",
        "installed_count" to among?.count { it.appVersionCode == r.versionCode },
    )

    // people

    fun visibleReviews(staffId: Long) = reviews.filter { it.staffId == staffId && !it.hidden }
    fun ratingAvg(list: List<Review>): Double? = if (list.isEmpty()) null else Math.round(list.map { it.rating }.average() * 10) / 10.0

    fun teamsOf(u: User) = teams.values.filter { u.id in it.members }

    fun slugNextChange(u: User): Long? {
        val days = (setting(u.businessId, "slug_cooldown_days") as? Number)?.toLong() ?: 7
        return u.slugChangedAt?.plus(days * DAY)?.takeIf { it > now() }
    }

    fun userJson(u: User): JSONObject {
        val rv = visibleReviews(u.id)
        return jo(
            "id" to u.id, "name" to u.name, "email" to u.email, "role" to u.role, "initials" to initials(u.name),
            "slug" to u.slug, "avatar_url" to u.avatarUrl, "online" to u.online, "manual_online" to u.online,
            "can_edit_welcome" to u.canEditWelcome, "can_broadcast" to (u.canBroadcast || u.role == "owner"),
            "verified" to u.verified, "can_change_slug" to u.canChangeSlug, "rating_avg" to ratingAvg(rv), "rating_count" to rv.size,
            "slug_next_change_at" to iso(slugNextChange(u)),
            "teams" to ja(teamsOf(u).map { jo("id" to it.id, "name" to it.name, "color" to it.color) }),
            "can_create_groups" to u.canCreateGroups, "can_call" to (u.canCall && settingOn(u.businessId, "calls_enabled")),
        )
    }

    fun staffRef(u: User): JSONObject {
        val rv = visibleReviews(u.id)
        return jo(
            "id" to u.id, "name" to u.name, "initials" to initials(u.name), "slug" to u.slug, "avatar_url" to u.avatarUrl,
            "online" to u.online, "last_seen_at" to iso(u.lastActiveAt), "verified" to u.verified,
            "rating_avg" to ratingAvg(rv), "rating_count" to rv.size,
        )
    }

    fun myConvs(u: User) = convs.values.filter { it.staffId == u.id }

    fun staffRowJson(u: User): JSONObject {
        val o = userJson(u)
        val mine = myConvs(u)
        o.put("link", jo("slug" to u.slug, "url" to linkUrl(u)))
        o.put("customers_count", customers.values.count { it.staffId == u.id })
        o.put("open_chats", mine.count { it.status == "open" })
        iso(u.lastActiveAt)?.let { o.put("last_active_at", it) }
        o.put("is_active", u.isActive).put("app_installed", u.appVersionCode != null)
        iso(u.verifiedAt)?.let { o.put("verified_at", it) }
        iso(u.slugChangedAt)?.let { o.put("slug_changed_at", it) }
        o.put("open_reports", reports.count { it.staffId == u.id && it.status == "open" })
        o.put("groups_count", groups.values.count { g -> !g.deleted && g.members.any { it.active && it.userId == u.id } })
        o.put("approval_status", u.approval).put("joined_via", u.joinedVia).put("can_call", u.canCall)
        if (u.role == "staff") o.put("subscription", staffSubJson(u))
        u.approvalNote?.let { o.put("approval_note", it) }
        return o
    }

    fun customerJson(c: Customer): JSONObject = jo(
        "id" to c.id, "uuid" to c.uuid, "name" to c.name, "nickname" to c.nickname, "display_name" to displayName(c),
        "country_code" to c.countryCode, "country_name" to c.countryName, "email" to c.email, "is_registered" to c.isRegistered,
        "online" to c.online, "last_seen_at" to iso(c.lastSeenAt), "blocked" to c.blocked, "note" to c.note, "staff_id" to c.staffId,
        "avatar_url" to c.avatarUrl,
        "groups" to ja(c.labels.mapNotNull { labels[it] }.map { jo("id" to it.id, "name" to it.name, "color" to it.color) }),
        "push_state" to c.pushState, "push_platform" to c.pushPlatform,
        "notifications" to when (c.pushState) { null -> "unknown"; "granted" -> "on"; else -> "off" },
    )

    fun convOfCustomer(c: Customer): Conv =
        convs.values.firstOrNull { it.customerId == c.id } ?: Conv(nid(), c.id, c.staffId).also { convs[it.id] = it }

    fun customerRowJson(c: Customer): JSONObject {
        val cv = convs.values.firstOrNull { it.customerId == c.id }
        return customerJson(c).put("conversation_id", cv?.id).put("last_message_at", iso(cv?.msgs?.lastOrNull()?.createdAt))
    }

    // direct conversations

    /** Who sees a conversation in the app: its staff member, and owners unless chats are private. */
    fun convViewers(c: Conv): List<Long> {
        val bid = customers[c.customerId]!!.businessId
        val own = if (businesses[bid]?.chatPrivacy == true) emptyList() else owners(bid).map { it.id }
        return (listOf(c.staffId) + own).distinct()
    }

    fun convFor(u: User, id: Long): Conv {
        val c = convs[id] ?: notFound()
        if (c.staffId == u.id) return c
        val bid = customers[c.customerId]!!.businessId
        if (u.role == "owner" && u.businessId == bid) {
            if (businesses[bid]!!.chatPrivacy) fail(403, "Chats are private to staff in this business.", "chat_private")
            return c
        }
        notFound()
    }

    fun visibleConvs(u: User) = convs.values.filter { u.id in convViewers(it) && customers[it.customerId]!!.businessId == u.businessId }

    fun isMuted(until: Long?) = until != null && until > now()
    fun muteUntil(d: String?): Long? = when (d) {
        "off" -> null; "8h" -> now() + 8 * HOUR; "1w" -> now() + 7 * DAY; "always" -> Long.MAX_VALUE
        else -> invalid("duration", "Choose off, 8h, 1w or always.")
    }
    fun mutedIso(until: Long?) = if (!isMuted(until) || until == Long.MAX_VALUE) null else iso(until)

    fun unread(c: Conv, u: User): Int { val r = c.read[u.id] ?: 0; return c.msgs.count { it.senderType == "customer" && it.id > r && !it.deleted } }
    fun waiting(c: Conv) = c.msgs.lastOrNull { !it.deleted && it.senderType != "system" }?.senderType == "customer"
    fun sortAt(c: Conv) = c.msgs.lastOrNull()?.createdAt ?: c.updatedAt

    fun preview(m: Msg): String = when {
        m.deleted -> "Message deleted"
        m.type == "system" -> m.system?.optString("text").orEmpty()
        !m.body.isNullOrBlank() -> m.body!!
        m.type == "image" -> "Photo"
        m.type == "voice" -> "Voice message"
        m.type == "file" -> m.media?.name ?: "File"
        m.type == "call" -> if (calls[m.callId]?.kind == "video") "Video call" else "Voice call"
        else -> ""
    }

    fun senderName(m: Msg): String = when (m.senderType) {
        "customer" -> customers[m.senderId]?.let { displayName(it) } ?: "Customer"
        "staff" -> users[m.senderId]?.name ?: "Staff"
        else -> ""
    }

    fun lastMsgJson(m: Msg) = jo(
        "id" to m.id, "type" to m.type, "preview" to preview(m), "sender_name" to senderName(m), "from" to m.senderType,
        "at" to iso(m.createdAt), "deleted" to m.deleted,
    )

    fun convJson(c: Conv, v: User): JSONObject {
        val cu = customers[c.customerId]!!
        val mu = c.muted[v.id]
        return jo(
            "id" to c.id, "customer" to customerJson(cu), "staff" to users[c.staffId]?.let { staffRef(it) },
            "last_message" to c.msgs.lastOrNull()?.let { lastMsgJson(it) }, "unread" to unread(c, v), "waiting" to waiting(c),
            "status" to c.status, "updated_at" to iso(c.updatedAt), "pinned" to (v.id in c.pinned), "resolved_at" to iso(c.resolvedAt),
            "muted" to isMuted(mu), "muted_until" to mutedIso(mu),
        )
    }

    fun mediaJson(m: Media?) = m?.let {
        val url = mediaUrl(it)
        jo(
            "url" to url, "mime" to it.mime, "size" to it.bytes.size, "duration_ms" to it.durationMs, "name" to it.name,
            "ext" to it.name.substringAfterLast('.', "").lowercase().ifEmpty { null }, "download_url" to "$url?download=1",
        )
    }

    fun reactionsJson(m: Msg, myKey: String?) = ja(m.reactions.entries.groupBy({ it.value }, { it.key }).map { (emoji, keys) ->
        jo("emoji" to emoji, "count" to keys.size, "mine" to (myKey != null && myKey in keys), "keys" to ja(keys))
    })

    fun replyJson(m: Msg) = m.replyTo?.let { msgs[it] }?.let { r ->
        val g = groups[r.groupId]
        jo(
            "id" to r.id, "type" to r.type, "preview" to preview(r), "deleted" to r.deleted, "sender_key" to r.senderKey,
            "sender_name" to if (g != null) r.senderKey?.let { memberByKey(g, it) }?.let { memberName(it) }.orEmpty() else senderName(r),
        )
    }

    fun isStarred(u: User, kind: String, id: Long) = stars.any { it.userId == u.id && it.kind == kind && it.messageId == id }

    fun msgJson(m: Msg, v: User): JSONObject {
        val c = convs[m.convId]!!
        val call = m.callId?.let { calls[it] }
        return jo(
            "id" to m.id, "conversation_id" to m.convId, "client_uid" to m.clientUid,
            "sender" to jo("type" to m.senderType, "id" to m.senderId, "name" to senderName(m)),
            "type" to m.type, "body" to if (m.deleted) null else m.body, "media" to if (m.deleted) null else mediaJson(m.media),
            "reply_to" to replyJson(m), "reactions" to reactionsJson(m, "u${v.id}"),
            "status" to if (m.senderType == "staff") (if (m.id <= c.customerRead) "read" else "delivered") else "sent",
            "is_welcome" to m.isWelcome, "is_auto" to m.isAuto, "created_at" to iso(m.createdAt), "edited_at" to iso(m.editedAt),
            "deleted" to m.deleted, "deleted_by" to m.deletedBy, "forwarded" to m.forwarded, "pinned" to (m.pinnedAt != null),
            "starred" to isStarred(v, "direct", m.id),
            "call" to call?.let {
                jo("id" to it.id, "kind" to it.kind, "status" to it.status, "duration_s" to callDuration(it),
                    "direction" to if (it.fromCustomer) "incoming" else "outgoing")
            },
        )
    }

    fun pinsJson(list: List<Msg>, g: Group?) = ja(list.filter { it.pinnedAt != null && !it.deleted }.sortedByDescending { it.pinnedAt }.map {
        jo(
            "message_id" to it.id, "type" to it.type, "preview" to preview(it), "pinned_at" to iso(it.pinnedAt), "sender_key" to it.senderKey,
            "sender_name" to if (g != null) it.senderKey?.let { k -> memberByKey(g, k) }?.let { mm -> memberName(mm) } else senderName(it),
        )
    })

    fun directItem(c: Conv, v: User): JSONObject {
        val cu = customers[c.customerId]!!
        val mu = c.muted[v.id]
        return jo(
            "kind" to "direct", "id" to c.id, "key" to "d${c.id}", "title" to displayName(cu), "avatar_url" to cu.avatarUrl,
            "sort_at" to iso(sortAt(c)), "pinned" to (v.id in c.pinned), "muted" to isMuted(mu), "muted_until" to mutedIso(mu),
            "unread" to unread(c, v), "conversation" to convJson(c, v),
        )
    }

    /** A direct message is stored and announced to the chat's viewers (and pushed to the staff on customer messages). */
    fun postDirect(c: Conv, m: Msg) {
        addMsg(m)
        c.updatedAt = m.createdAt
        if (m.senderType == "customer" && c.status == "resolved") { c.status = "open"; c.resolvedAt = null }
        if (m.senderType == "staff") c.read[m.senderId!!] = m.id
        emit(convViewers(c), "message.created") { v -> jo("conversation" to convJson(c, v), "message" to msgJson(m, v)) }
        if (m.senderType == "customer") {
            val cu = customers[c.customerId]!!
            push(listOf(c.staffId).filter { !isMuted(c.muted[it]) }, mapOf(
                "type" to "message", "title" to displayName(cu), "body" to preview(m), "conversation_id" to "${c.id}",
                "message_id" to "${m.id}", "customer_name" to displayName(cu), "message_type" to m.type, "sent_at" to iso(m.createdAt)!!,
            ), c.id)
        }
    }

    fun staffMsg(c: Conv, u: User, type: String = "text"): Msg =
        Msg(nid(), c.id, 0, type).also { it.senderType = "staff"; it.senderId = u.id }

    /** A customer writes from the web. */
    fun customerWrites(cid: Long, body: String): Msg {
        val cu = customers[cid] ?: notFound("No such customer.")
        if (body.isBlank()) invalid("body", "The message is empty.")
        if (cu.blocked) fail(403, "This customer is blocked.", "blocked")
        val c = convOfCustomer(cu)
        c.customerRead = c.msgs.lastOrNull()?.id ?: 0
        cu.online = true; cu.lastSeenAt = now()
        val m = Msg(nid(), c.id, 0).also { it.senderType = "customer"; it.senderId = cid; it.body = body }
        postDirect(c, m)
        return m
    }

    // groups

    fun member(g: Group, u: User) = g.members.firstOrNull { it.active && it.userId == u.id }
    fun memberByKey(g: Group, key: String) = g.members.firstOrNull { it.key == key }
    fun keyOfUser(g: Group, uid: Long) = g.members.firstOrNull { it.userId == uid }?.key
    fun active(g: Group) = g.members.filter { it.active }
    fun memberName(m: Member) = m.userId?.let { users[it]?.name } ?: m.customerId?.let { customers[it] }?.let { displayName(it) } ?: "Member"
    fun isOwnerOf(g: Group, u: User) = u.role == "owner" && u.businessId == g.businessId
    fun isGroupAdmin(g: Group, u: User) = member(g, u)?.role == "admin" || isOwnerOf(g, u)
    fun pendingJoin(g: Group) = joinReqs.count { it.groupId == g.id && it.status == "pending" }
    fun staffMemberIds(g: Group) = active(g).mapNotNull { it.userId }

    fun applyPreset(g: Group, preset: String) {
        when (preset) {
            "private" -> { g.membersVisible = false; g.sendPolicy = "all"; g.joinApproval = true; g.inviteEnabled = true; g.historyVisible = false }
            "channel" -> { g.membersVisible = false; g.sendPolicy = "admins"; g.joinApproval = false; g.inviteEnabled = true; g.historyVisible = true }
            else -> { g.membersVisible = true; g.sendPolicy = "all"; g.joinApproval = false; g.inviteEnabled = true; g.historyVisible = true }
        }
    }

    fun preset(g: Group): String {
        for (p in listOf("group", "private", "channel")) {
            val t = Group(0, 0, "").also { applyPreset(it, p) }
            if (t.membersVisible == g.membersVisible && t.sendPolicy == g.sendPolicy && t.joinApproval == g.joinApproval &&
                t.inviteEnabled == g.inviteEnabled && t.historyVisible == g.historyVisible) return p
        }
        return "custom"
    }

    fun privacyJson(g: Group) = jo(
        "preset" to preset(g), "members_visible" to g.membersVisible, "send_policy" to g.sendPolicy, "join_approval" to g.joinApproval,
        "invite_enabled" to g.inviteEnabled, "history_visible" to g.historyVisible,
        "label" to listOf(
            if (g.membersVisible) "Members can see each other" else "Members are hidden",
            if (g.sendPolicy == "admins") "only admins send" else "everyone can send",
            if (g.joinApproval) "joining needs approval" else "anyone with the link can join",
        ).joinToString(", ") + ".",
    )

    fun memberJson(g: Group, m: Member): JSONObject {
        val u = m.userId?.let { users[it] }
        val c = m.customerId?.let { customers[it] }
        return jo(
            "key" to m.key, "anonymous" to false, "kind" to m.kind, "name" to memberName(m), "avatar_url" to (u?.avatarUrl ?: c?.avatarUrl),
            "color" to m.color, "role" to m.role, "is_creator" to m.isCreator, "verified" to (u?.verified == true),
            "online" to (u?.online ?: c?.online), "active" to m.active, "member_id" to m.id, "user_id" to m.userId,
            "customer_id" to m.customerId, "customer_staff_id" to c?.staffId,
            "conversation_id" to c?.let { cu -> convs.values.firstOrNull { it.customerId == cu.id }?.id },
            "joined_at" to iso(m.joinedAt), "joined_via" to m.joinedVia, "added_by_name" to m.addedByName,
        )
    }

    fun groupLast(g: Group, m: Msg) = jo(
        "id" to m.id, "type" to m.type, "preview" to preview(m), "sender_key" to m.senderKey,
        "sender_name" to m.senderKey?.let { memberByKey(g, it) }?.let { memberName(it) },
        "from" to (m.senderKey?.let { memberByKey(g, it)?.kind } ?: "system"), "at" to iso(m.createdAt), "deleted" to m.deleted,
    )

    fun groupSortAt(g: Group) = g.msgs.lastOrNull()?.createdAt ?: g.createdAt

    fun groupJson(g: Group): JSONObject {
        val act = active(g)
        val last = g.msgs.lastOrNull()
        return jo(
            "id" to g.id, "name" to g.name, "description" to g.description, "avatar_url" to g.avatarUrl, "created_at" to iso(g.createdAt),
            "privacy" to privacyJson(g), "privacy_version" to g.privacyVersion, "members_count" to act.size,
            "admins_count" to act.count { it.role == "admin" }, "staff_count" to act.count { it.kind == "staff" },
            "online_staff" to act.count { it.userId?.let { id -> users[id]?.online } == true },
            "admins" to ja(act.filter { it.role == "admin" }.map { memberJson(g, it) }), "creator_name" to users[g.createdById]?.name,
            "last_message" to last?.let { groupLast(g, it) }, "last_message_at" to iso(last?.createdAt), "sort_at" to iso(groupSortAt(g)),
            "deleted" to g.deleted, "created_by_id" to g.createdById, "customers_count" to act.count { it.kind == "customer" },
            "pending_requests" to pendingJoin(g),
        )
    }

    fun groupUnread(g: Group, u: User): Int {
        val m = member(g, u) ?: return 0
        return g.msgs.count { it.id > m.lastRead && it.id >= m.visibleFrom && !it.deleted && it.senderKey != null && it.senderKey != m.key }
    }

    fun viewerJson(g: Group, u: User): JSONObject {
        val m = member(g, u)
        val mem = m != null && !g.deleted
        val adm = isGroupAdmin(g, u) && !g.deleted
        val can = jo(
            "send" to (mem && (g.sendPolicy == "all" || adm)), "react" to mem, "reply" to mem, "forward" to mem,
            "add_members" to adm, "remove_members" to adm, "promote" to adm, "edit_info" to adm, "edit_privacy" to adm,
            "pin" to adm, "delete_any" to adm, "manage_invite" to adm, "approve_requests" to adm,
            "delete_group" to ((m?.isCreator == true || isOwnerOf(g, u)) && !g.deleted), "see_members" to (mem || isOwnerOf(g, u)),
            "leave" to mem, "report" to mem, "mute" to mem,
        )
        return jo(
            "group_id" to g.id, "is_member" to mem, "key" to m?.key, "role" to m?.role, "is_creator" to (m?.isCreator == true),
            "is_owner" to isOwnerOf(g, u), "unread" to groupUnread(g, u), "last_read_message_id" to (m?.lastRead ?: 0),
            "visible_from_message_id" to (m?.visibleFrom ?: 0), "joined_at" to iso(m?.joinedAt), "muted" to isMuted(m?.mutedUntil),
            "muted_until" to mutedIso(m?.mutedUntil), "pinned" to (m?.pinned == true), "can" to can,
            "pending_requests" to if (adm) pendingJoin(g) else 0,
        )
    }

    fun groupItem(g: Group, u: User): JSONObject {
        val m = member(g, u)
        val last = g.msgs.lastOrNull { m == null || it.id >= m.visibleFrom }
        return jo(
            "kind" to "group", "id" to g.id, "key" to "g${g.id}", "title" to g.name, "avatar_url" to g.avatarUrl,
            "sort_at" to iso(last?.createdAt ?: g.createdAt), "pinned" to (m?.pinned == true), "muted" to isMuted(m?.mutedUntil),
            "muted_until" to mutedIso(m?.mutedUntil), "unread" to groupUnread(g, u),
            "group" to jo(
                "id" to g.id, "name" to g.name, "avatar_url" to g.avatarUrl, "members_count" to active(g).size,
                "privacy" to privacyJson(g), "last_message" to last?.let { groupLast(g, it) }, "viewer_role" to m?.role, "viewer_key" to m?.key,
            ),
        )
    }

    fun gmsgJson(m: Msg, g: Group, v: User?): JSONObject {
        val myKey = v?.let { member(g, it)?.key }
        val sender = m.senderKey?.let { memberByKey(g, it) }
        val others = active(g).filter { it.key != m.senderKey }
        return jo(
            "id" to m.id, "client_uid" to m.clientUid, "sender" to sender?.let { memberJson(g, it) }, "type" to m.type,
            "body" to if (m.deleted) null else m.body, "media" to if (m.deleted) null else mediaJson(m.media),
            "reply_to" to replyJson(m), "reactions" to reactionsJson(m, myKey),
            "status" to if (others.isNotEmpty() && others.all { it.lastRead >= m.id }) "read" else "sent",
            "created_at" to iso(m.createdAt), "edited_at" to iso(m.editedAt), "deleted" to m.deleted, "deleted_by" to m.deletedBy,
            "forwarded" to m.forwarded, "pinned" to (m.pinnedAt != null), "starred" to v?.let { isStarred(it, "group", m.id) },
            "group_id" to g.id, "system" to m.system, "mentions" to ja(m.mentions),
        )
    }

    fun postGroup(g: Group, m: Msg, pushIt: Boolean = true) {
        addMsg(m)
        m.senderKey?.let { k -> memberByKey(g, k)?.let { it.lastRead = m.id } }
        emit(staffMemberIds(g), "group.message.created") { v ->
            jo("group_id" to g.id, "message" to gmsgJson(m, g, v), "last_message" to groupLast(g, m), "sort_at" to iso(m.createdAt))
        }
        if (!pushIt) return
        val targets = active(g).filter { it.userId != null && it.key != m.senderKey && !isMuted(it.mutedUntil) }
        for (t in targets) push(listOf(t.userId!!), mapOf(
            "type" to "group_message", "title" to g.name, "body" to preview(m), "group_id" to "${g.id}", "message_id" to "${m.id}",
            "sender_name" to (m.senderKey?.let { memberByKey(g, it) }?.let { memberName(it) } ?: ""), "sender_key" to (m.senderKey ?: ""),
            "mention" to if (t.key in m.mentions) "1" else "0", "sent_at" to iso(m.createdAt)!!,
        ))
    }

    fun sysMsg(g: Group, event: String, text: String, actor: String?, targets: List<String>, announce: Boolean = true): Msg {
        val m = Msg(nid(), 0, g.id, "system")
        m.system = jo("event" to event, "text" to text, "actor_key" to actor, "target_keys" to ja(targets))
        if (announce) postGroup(g, m, false) else addMsg(m)
        return m
    }

    fun announceMembers(g: Group) {
        val act = active(g)
        emit(staffMemberIds(g), "group.members") {
            jo("group_id" to g.id, "members_count" to act.size, "admins" to ja(act.filter { it.role == "admin" }.map { memberJson(g, it) }),
                "admins_count" to act.count { it.role == "admin" }, "staff_count" to act.count { it.kind == "staff" })
        }
    }

    fun announceGroup(g: Group, extra: List<Long> = emptyList()) =
        emit(staffMemberIds(g) + owners(g.businessId).map { it.id } + extra, "group.updated") { jo("group" to groupJson(g)) }

    // calls

    fun callDuration(c: CallRec) = c.answeredAt?.let { (((c.endedAt ?: now()) - it) / 1000).toInt() }

    fun callJson(c: CallRec, v: User?): JSONObject {
        val su = users[c.staffId]!!
        val cu = customers[c.customerId]!!
        val sp = jo("type" to "user", "id" to su.id, "name" to su.name, "avatar_url" to su.avatarUrl)
        val cp = jo("type" to "customer", "id" to cu.id, "name" to displayName(cu), "avatar_url" to cu.avatarUrl)
        return jo(
            "id" to c.id, "conversation_id" to c.convId, "kind" to c.kind, "status" to c.status,
            "direction" to if (c.fromCustomer) "incoming" else "outgoing", "caller" to if (c.fromCustomer) cp else sp,
            "callee" to if (c.fromCustomer) sp else cp, "peer" to cp, "started_at" to iso(c.startedAt),
            "ring_deadline_at" to iso(c.ringDeadline), "picked_up" to c.pickedUp, "answered_at" to iso(c.answeredAt),
            "ended_at" to iso(c.endedAt), "duration_s" to callDuration(c), "end_reason" to c.endReason, "server_time" to iso(now()),
        )
    }

    fun newCall(conv: Conv, kind: String, fromCustomer: Boolean): CallRec {
        val c = CallRec(nid(), conv.id, if (kind == "video") "video" else "voice", fromCustomer, conv.staffId, conv.customerId)
        calls[c.id] = c
        if (calls.values.any { it !== c && it.staffId == c.staffId && it.live }) { c.status = "busy"; c.endedAt = now(); c.endReason = "busy" }
        val m = Msg(nid(), conv.id, 0, "call").also { it.callId = c.id }
        if (fromCustomer) { m.senderType = "customer"; m.senderId = conv.customerId } else { m.senderType = "staff"; m.senderId = conv.staffId }
        postDirect(conv, m)
        emit(listOf(c.staffId), "call.${c.status}") { jo("call" to callJson(c, it)) }
        if (fromCustomer && c.status == "ringing") push(listOf(c.staffId), mapOf(
            "type" to "call_incoming", "call_id" to "${c.id}", "kind" to c.kind, "conversation_id" to "${conv.id}",
            "caller_name" to displayName(customers[c.customerId]!!), "expires_at" to iso(c.ringDeadline)!!, "sent_at" to iso(now())!!,
        ))
        return c
    }

    fun customerCalls(cid: Long, kind: String): CallRec {
        val cu = customers[cid] ?: notFound("No such customer.")
        val conv = convOfCustomer(cu)
        val staff = users[conv.staffId]!!
        if (!staff.canCall || !settingOn(cu.businessId, "calls_enabled")) fail(403, "Calls are turned off.", "calls_disabled")
        return newCall(conv, kind, true)
    }

    fun endCall(c: CallRec, status: String, reason: String) {
        c.status = status; c.endedAt = now(); c.endReason = reason
        emit(listOf(c.staffId), "call.$status") { jo("call" to callJson(c, it)) }
        if (c.fromCustomer) push(listOf(c.staffId), mapOf(
            "type" to if (status == "missed") "call_missed" else "call_end", "call_id" to "${c.id}", "kind" to c.kind,
            "conversation_id" to "${c.convId}", "caller_name" to displayName(customers[c.customerId]!!), "sent_at" to iso(now())!!,
        ))
        val conv = convs[c.convId]!!
        emit(convViewers(conv), "conversation.updated") { jo("conversation" to convJson(conv, it)) }
    }

    /** Time-driven changes, run before each request: unanswered calls become missed. */
    fun tick() {
        for (c in calls.values.toList()) if (c.status == "ringing" && now() > c.ringDeadline) endCall(c, "missed", "no_answer")
    }

    /** The page the call screen loads: a plain page naming the peer and the call's state. */
    fun callPage(id: Long, ticket: String?): MockResponse {
        val c = calls[id]?.takeIf { ticket != null && ticket in it.tickets }
        val html = if (c == null) "<h1>This call link is not valid.</h1>" else
            "<!doctype html><title>Call</title><h2>${displayName(customers[c.customerId]!!).replace("<", "&lt;")}</h2><p>${c.kind} call: ${c.status}</p>"
        return MockResponse().setResponseCode(if (c == null) 403 else 200).setHeader("Content-Type", "text/html; charset=utf-8").setBody(html)
    }

    // events and pushes

    /** Log an event per recipient (for /sync) and send it on each recipient's user channel. */
    fun emit(userIds: Collection<Long>, type: String, payload: (User) -> JSONObject) {
        for (id in userIds.distinct()) {
            val u = users[id] ?: continue
            if (u.role == "admin") continue
            val p = payload(u)
            events += Event(++eventSeq, id, type, p)
            sockets.send("private-user.$id", type, p)
        }
    }

    /** Owner-only event: logged per owner, sent once on the business's owners channel. */
    fun emitOwners(bid: Long, type: String, payload: JSONObject) {
        for (o in owners(bid)) events += Event(++eventSeq, o.id, type, payload)
        sockets.send("private-business.$bid.owners", type, payload)
    }

    fun sync(u: User, since: Long): JSONObject {
        val page = events.filter { it.userId == u.id && it.seq > since }.take(200)
        val cursor = if (page.size == 200) page.last().seq else maxOf(eventSeq, since)
        return jo("events" to ja(page.map { jo("type" to it.type, "payload" to it.payload) }), "cursor" to cursor)
    }

    /** Record the FCM data map the server would send to each of these users' devices. */
    fun push(userIds: Collection<Long>, data: Map<String, String>, convId: Long? = null) {
        for (d in devices.values) if (d.userId in userIds && (convId == null || convId !in d.muted)) pushes += d.token to data
    }

    fun audienceLabel(audience: String, teamId: Long?, labelId: Long?) = when (audience) {
        "all_customers" -> "All customers"
        "team_customers" -> "Customers of ${teams[teamId]?.name ?: "team"}"
        "team_staff" -> "Staff of ${teams[teamId]?.name ?: "team"}"
        "staff" -> "All staff"
        "group" -> "Label: ${labels[labelId]?.name ?: "label"}"
        else -> "My customers"
    }
}
