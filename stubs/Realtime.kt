// Stand-in for the app's backend server, for tests and local runs; not the real server.
// Realtime: Pusher protocol 7 over the MockWebServer WebSocket upgrade at /app/{key}.
package stubs

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject

class Sockets(private val st: State) {
    private class Sock(val id: String, val ws: WebSocket) { val channels = mutableSetOf<String>() }

    private val open = mutableListOf<Sock>()   // guarded by st
    private var n = 0

    /** Signature the HTTP side (POST /realtime/auth) issues and the socket side checks. */
    fun auth(socketId: String, channel: String) = st.realtimeKey + ":" + sha256("${st.realtimeSecret}:$socketId:$channel".toByteArray())

    fun upgrade(): MockResponse = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        var sock: Sock? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(st) {
                val s = Sock("${++n}.${100000 + java.util.Random().nextInt(900000)}", webSocket)
                open += s
                sock = s
                frame(webSocket, "pusher:connection_established", null, jo("socket_id" to s.id, "activity_timeout" to 120).toString())
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(st) { handle(webSocket, text) }
        }

        private fun handle(webSocket: WebSocket, text: String) {
            val s = sock ?: return
            val msg = try { JSONObject(text) } catch (_: Exception) { return }
            val data = msg.optJSONObject("data") ?: msg.s("data")?.let { try { JSONObject(it) } catch (_: Exception) { null } } ?: JSONObject()
            when (msg.optString("event")) {
                "pusher:ping" -> frame(webSocket, "pusher:pong", null, JSONObject())
                "pusher:subscribe" -> {
                    val ch = data.optString("channel")
                    // Here every channel, public ones included, needs the matching auth value, or
                    // the client gets error 4009; Pusher subscribes public channels (names without
                    // a private- or presence- prefix) with no auth at all.
                    if (ch.isNotEmpty() && data.optString("auth") == auth(s.id, ch)) {
                        s.channels += ch
                        frame(webSocket, "pusher_internal:subscription_succeeded", ch, "{}")
                    } else {
                        frame(webSocket, "pusher:error", null, jo("code" to 4009, "message" to "Subscription to $ch was not authorised."))
                    }
                }
                "pusher:unsubscribe" -> { s.channels.remove(data.optString("channel")) }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            drop()
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop()
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop()

        private fun drop() {
            synchronized(st) { sock?.let { open.remove(it) } }
        }
    })

    private fun frame(ws: WebSocket, event: String, channel: String?, data: Any) {
        ws.send(jo("event" to event, "channel" to channel, "data" to data).toString())
    }

    /** An app event: data is the JSON-encoded payload, as Pusher sends it. */
    fun send(channel: String, event: String, payload: JSONObject) {
        for (s in open) if (channel in s.channels) frame(s.ws, event, channel, payload.toString())
    }

    fun closeAll() {
        synchronized(st) {
            for (s in open) s.ws.close(1001, "server shutdown")
            open.clear()
        }
    }
}
