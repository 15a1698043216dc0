package com.pelnotix.staff.ui.groupchat

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.App
import com.pelnotix.staff.StandInTest
import com.pelnotix.staff.data.createGroupChat
import com.pelnotix.staff.ui.main.ChatNav
import java.time.Duration
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** A [ChatNav] that writes each move it is asked for ("back", "group:5:0", "edit:5" …) into [log]. */
class NavLog {
    val log = mutableListOf<String>()
    val nav = ChatNav(
        back = { log += "back" }, openDirect = { c, _ -> log += "direct:$c" }, openGroup = { g, m -> log += "group:$g:$m" },
        openGroupInfo = { log += "info:$it" }, openGroupEdit = { log += "edit:$it" }, openGroupPrivacy = { log += "privacy:$it" },
        openGroupInvite = { log += "invite:$it" }, openGroupRequests = { log += "requests:$it" },
        openGroupAddMembers = { log += "add:$it" }, openMedia = { _, _ -> }, openStarred = { _, _ -> }, openSearch = {},
        openNewGroup = {}, openCustomers = {}, openLabels = {}, openUrl = { log += "url:$it" },
    )
}

/**
 * Runs the main looper, moving its clock on, until [cond] holds, for a screen under this rule: its
 * compositions run on the rule's clock, which only [ComposeTestRule.waitUntil] moves on.
 */
fun ComposeTestRule.until(cond: () -> Boolean) = waitUntil(30_000) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    cond()
}

fun ComposeTestRule.waitForText(text: String) =
    waitUntil(30_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** A group Sam made with the owner and Ali in it. */
fun App.newGroup(name: String) =
    runBlocking { api.createGroupChat(name, userIds = listOf(2), customerIds = listOf(1)) }.group.id

/** Every value [flow] emits from now on, collected in the view model's own scope. */
fun <T> ViewModel.record(flow: Flow<T>): List<T> {
    val seen = mutableListOf<T>()
    viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) { flow.collect { seen += it } }
    return seen
}

/** Another signed-in person acting on the stand-in over plain HTTP, as their own phone would. */
class OtherUser(email: String) {
    private val http = OkHttpClient()
    private var token: String? = null

    init {
        token = call("POST", "/auth/login", JSONObject().put("email", email).put("password", StandInTest.password(email))).getString("token")
    }

    fun call(method: String, path: String, body: JSONObject? = null): JSONObject {
        val req = Request.Builder().url(StandInTest.server.url + "/api/v1" + path)
            .method(method, if (method == "GET") null else (body ?: JSONObject()).toString().toRequestBody("application/json".toMediaType()))
        token?.let { req.header("Authorization", "Bearer $it") }
        http.newCall(req.build()).execute().use { r ->
            val text = r.body!!.string()
            check(r.isSuccessful) { "$method $path: ${r.code} $text" }
            return JSONObject(text)
        }
    }
}

