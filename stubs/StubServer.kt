// Stand-in for the app's backend server, for tests and local runs; not the real server.
//
// Starts an okhttp MockWebServer on 127.0.0.1 that answers the app's /api/v1 calls from
// in-memory state seeded by seed.json (class path), plus the realtime socket at /app/{key}.
//
// Seeded logins (email / password):
//   admin@example.com   / admin-pass-1    platform admin
//   owner@example.com   / owner-pass-1    owner of "Pelnotix Demo Shop"
//   staff@example.com   / staff-pass-1    staff, approved and subscribed
//   pending@example.com / pending-pass-1  staff, waiting for the owner's approval
// Realtime key: "stub-key". Staff join code: "JOINDEMO2024".
// Stand-in routes (not the app's): POST /stub/customers/{id}/messages {"body": "..."}
// (a customer writes from the web; {"call": "voice"|"video"} instead rings the staff).
package stubs

import java.net.InetAddress
import java.net.URLDecoder
import okhttp3.HttpUrl
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class StubServer {
    private val server = MockWebServer()
    val state = State(StubServer::class.java.getResourceAsStream("/seed.json")!!.use { String(it.readBytes()) })
    private val router = Router(state)

    /** Root URL, e.g. http://127.0.0.1:PORT; the app appends /api/v1. */
    val url: String get() = state.root

    fun start(port: Int = 0): String {
        server.dispatcher = router
        server.start(InetAddress.getByName("127.0.0.1"), port)
        synchronized(state) { state.root = "http://127.0.0.1:${server.port}"; state.port = server.port }
        return state.root
    }

    fun shutdown() {
        state.sockets.closeAll()
        server.shutdown()
    }

    /** What a customer writing from the web does (same as POST /stub/customers/{id}/messages). */
    fun customerMessage(customerId: Long, body: String): Long =
        synchronized(state) { state.customerWrites(customerId, body).id }

    /** FCM data maps the server would have pushed, per device token, oldest first. */
    fun pushes(): List<Pair<String, Map<String, String>>> = synchronized(state) { state.pushes.toList() }
}

fun main(args: Array<String>) {
    val s = StubServer()
    val url = s.start(args.firstOrNull()?.toIntOrNull() ?: 0)
    println(url)
    Thread.currentThread().join()
}

// plumbing

class HttpError(val status: Int, val body: JSONObject) : Exception(body.optString("message"))

fun fail(status: Int, message: String, code: String? = null): Nothing =
    throw HttpError(status, jo("message" to message, "code" to code))

fun invalid(field: String, message: String): Nothing =
    throw HttpError(422, jo("message" to message, "errors" to jo(field to JSONArray().put(message))))

fun notFound(what: String = "Not found."): Nothing = fail(404, what)

fun State.checkEmail(email: String, self: Long?, field: String = "email") {
    if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email)) invalid(field, "Enter a valid email.")
    if (users.values.any { it.id != self && it.email.equals(email, true) }) invalid(field, "This email is already in use.")
}

/** Object from pairs; null values are left out. */
fun jo(vararg kv: Pair<String, Any?>): JSONObject {
    val o = JSONObject()
    for ((k, v) in kv) if (v != null) o.put(k, v)
    return o
}

fun ja(items: Iterable<Any?>): JSONArray {
    val a = JSONArray()
    for (i in items) a.put(i)
    return a
}

fun JSONObject.s(k: String): String? = if (has(k) && !isNull(k)) optString(k) else null
fun JSONObject.b(k: String): Boolean? = if (has(k) && !isNull(k)) optBoolean(k) else null
fun JSONObject.l(k: String): Long? = if (has(k) && !isNull(k)) (opt(k) as? Number)?.toLong() ?: optString(k).toLongOrNull() else null
fun JSONObject.i(k: String): Int? = l(k)?.toInt()
fun JSONObject.longs(k: String): List<Long> {
    val a = optJSONArray(k) ?: return emptyList()
    return (0 until a.length()).mapNotNull { (a.opt(it) as? Number)?.toLong() }
}
fun JSONObject.strings(k: String): List<String> {
    val a = optJSONArray(k) ?: return emptyList()
    return (0 until a.length()).mapNotNull { if (a.isNull(it)) null else a.optString(it) }
}

class Part(val name: String, val filename: String?, val type: String?, val bytes: ByteArray)

enum class Access { PUBLIC, USER, APP, GATED, OWNER, ADMIN }

/** One request as the handlers see it. */
class Ctx(val st: State, val req: RecordedRequest, val url: HttpUrl, val params: Map<String, String>) {
    var me: User? = null
    val user: User get() = me!!
    val raw: ByteArray by lazy { req.body.clone().readByteArray() }
    private val ctype get() = req.getHeader("Content-Type").orEmpty()

    /** JSON body, or the text fields of a multipart body. */
    val body: JSONObject by lazy {
        if (ctype.startsWith("multipart/")) jo(*parts.values.filter { it.filename == null }.map { it.name to String(it.bytes) }.toTypedArray())
        else try { JSONObject(String(raw)) } catch (_: Exception) { JSONObject() }
    }

    val parts: Map<String, Part> by lazy {
        val out = LinkedHashMap<String, Part>()
        val boundary = Regex("boundary=\"?([^\";]+)").find(ctype)?.groupValues?.get(1) ?: return@lazy out
        MultipartReader(Buffer().write(raw), boundary).use { r ->
            while (true) {
                val p = r.nextPart() ?: break
                val cd = p.headers["Content-Disposition"].orEmpty()
                val name = Regex("\\bname=\"([^\"]*)\"").find(cd)?.groupValues?.get(1) ?: continue
                val fn = Regex("filename=\"([^\"]*)\"").find(cd)?.groupValues?.get(1)
                out[name] = Part(name, fn, p.headers["Content-Type"], p.body.readByteArray())
            }
        }
        out
    }

    fun q(k: String): String? = url.queryParameter(k)
    fun qLong(k: String): Long? = q(k)?.toLongOrNull()
    fun page(): Int = (q("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
    fun id(k: String = "id"): Long = params[k]?.toLongOrNull() ?: notFound()
    fun file(name: String): Part? = parts[name]?.takeIf { it.filename != null }
}

/** Paging by page number: a slice of [size] plus has_more. */
fun <T> List<T>.paged(page: Int, size: Int = 20): Pair<List<T>, Boolean> =
    drop((page - 1) * size).take(size) to (this.size > page * size)

class Route(val method: String, val regex: Regex, val names: List<String>, val access: Access, val h: Ctx.() -> Any)

class Routes {
    val list = mutableListOf<Route>()
    fun add(method: String, path: String, access: Access, h: Ctx.() -> Any) {
        val names = Regex("\\{(\\w+)}").findAll(path).map { it.groupValues[1] }.toList()
        val rx = Regex("^" + path.replace(Regex("\\{\\w+}"), "([^/]+)") + "$")
        list += Route(method, rx, names, access, h)
    }
    fun get(path: String, access: Access = Access.GATED, h: Ctx.() -> Any) = add("GET", path, access, h)
    fun post(path: String, access: Access = Access.GATED, h: Ctx.() -> Any) = add("POST", path, access, h)
    fun put(path: String, access: Access = Access.GATED, h: Ctx.() -> Any) = add("PUT", path, access, h)
    fun patch(path: String, access: Access = Access.GATED, h: Ctx.() -> Any) = add("PATCH", path, access, h)
    fun delete(path: String, access: Access = Access.GATED, h: Ctx.() -> Any) = add("DELETE", path, access, h)
}

class Router(private val st: State) : Dispatcher() {
    private val api = Routes().apply { accountRoutes(); chatRoutes(); groupRoutes(); ownerRoutes(); adminRoutes() }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return json(404, jo("message" to "Not found."))
        val path = url.encodedPath
        try {
            if (path == "/app/${st.realtimeKey}") return st.sockets.upgrade()
            synchronized(st) {
                st.tick()
                when {
                    path.startsWith("/media/") -> return st.serveMedia(path, url.queryParameter("download") != null)
                    path.startsWith("/call/") -> return st.callPage(path.removePrefix("/call/").toLongOrNull() ?: 0, url.queryParameter("ticket"))
                    path.startsWith("/stub/customers/") && request.method == "POST" -> {
                        val id = path.split('/').getOrNull(3)?.toLongOrNull() ?: notFound()
                        val b = try { JSONObject(request.body.clone().readUtf8()) } catch (_: Exception) { JSONObject() }
                        val kind = b.s("call")
                        return json(200, if (kind != null) jo("call" to st.callJson(st.customerCalls(id, kind), null))
                        else jo("message_id" to st.customerWrites(id, b.s("body") ?: "").id))
                    }
                    !path.startsWith("/api/v1/") -> notFound()
                }
                val sub = "/" + path.removePrefix("/api/v1/").split('/').joinToString("/") { URLDecoder.decode(it, "UTF-8") }
                var allowed = false
                for (r in api.list) {
                    val m = r.regex.find(sub) ?: continue
                    allowed = true
                    if (r.method != request.method) continue
                    val ctx = Ctx(st, request, url, r.names.zip(m.groupValues.drop(1)).toMap())
                    authorize(ctx, r.access)
                    return when (val out = r.h(ctx)) {
                        is MockResponse -> out
                        is JSONObject -> json(200, out)
                        else -> json(200, JSONObject())
                    }
                }
                if (allowed) fail(405, "Method not allowed.")
                notFound()
            }
        } catch (e: HttpError) {
            return json(e.status, e.body)
        } catch (e: Exception) {
            e.printStackTrace()
            return json(500, jo("message" to "Stand-in error: ${e.message}"))
        }
    }

    private fun authorize(c: Ctx, access: Access) {
        if (access == Access.PUBLIC) return
        val token = c.req.getHeader("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
        st.revoked[token]?.let { fail(401, "Your session has ended.", it) }
        val u = st.sessions[token]?.let { st.users[it] } ?: fail(401, "Unauthenticated.")
        st.accountBlock(u)?.let { fail(401, it.second, it.first) }
        c.me = u
        u.lastActiveAt = now()
        st.biz(u)?.lastActiveAt = now()
        when (access) {
            Access.ADMIN -> if (u.role != "admin") fail(403, "Only the platform admin can do this.", "admin_only")
            Access.USER -> {}
            else -> {
                if (u.role == "admin") fail(403, "This is not available to the platform admin.", "not_for_admin")
                if (access != Access.APP) {
                    when (st.gate(u)) {
                        "approval_pending" -> fail(403, "Your account is waiting for the owner's approval.", "approval_pending")
                        "subscription_required" -> fail(402, "Your subscription has ended.", "subscription_required")
                    }
                }
                if (access == Access.OWNER && u.role != "owner") fail(403, "Only the business owner can do this.", "owner_only")
            }
        }
    }
}

fun json(status: Int, o: JSONObject): MockResponse =
    MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json; charset=utf-8").setBody(o.toString())

fun bytes(mime: String, data: ByteArray, extra: Map<String, String> = emptyMap()): MockResponse {
    val r = MockResponse().setResponseCode(200).setHeader("Content-Type", mime).setBody(Buffer().write(data))
    extra.forEach { (k, v) -> r.setHeader(k, v) }
    return r
}
