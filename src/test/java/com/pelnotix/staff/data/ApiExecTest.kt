/*
 * Checks how Api.exec turns HTTP answers into results and exceptions. A MockWebServer answers from
 * a path-to-response map that each test fills through answer(). The thrown helper runs a
 * suspending API call and asserts the ApiException subclass it raised. One test also watches the
 * side effects: the session guard clearing the stored token, and the app's gate event.
 */
package com.pelnotix.staff.data

import androidx.test.core.app.ApplicationProvider
import com.pelnotix.staff.App
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/** The rules Api.exec applies to the server's answers, through the App the manifest names. */
@RunWith(RobolectricTestRunner::class)
class ApiExecTest {
    /**
     * Robolectric creates the App class the manifest names, and the tests call its api and store
     * directly.
     */
    private val app: App = ApplicationProvider.getApplicationContext()

    @Before fun signedIn() {
        // The map is static and shared with the dispatcher, so each test starts without the
        // previous test's answers.
        answers.clear()
        // A stored token makes each call go out signed in; the revocation test waits for it to
        // become null.
        app.store.token = "t-1"
    }

    private fun answer(path: String, status: Int, body: String) {
        answers[path] = MockResponse().setResponseCode(status).setBody(body)
    }

    private inline fun <reified E : ApiException> thrown(crossinline block: suspend () -> Unit): E = runBlocking {
        // fail throws AssertionError, which this catch doesn't take, so a call that returns
        // normally fails the test. The extra throw gives the try branch a Nothing type, and any
        // non-ApiException propagates unchanged.
        try { block(); fail("no exception"); throw AssertionError() } catch (e: ApiException) {
            // The type check accepts subclasses of E, so thrown<ApiException> passes for every
            // ApiException.
            assertTrue("got ${e::class.simpleName}", e is E); e as E
        }
    }

    @Test fun revocationOn401IsConfirmedBySessionGuardAndSignsOut() {
        answer("/api/v1/stats", 401, """{"code":"token_revoked","message":"Signed out"}""")
        answer("/api/v1/me", 401, """{"code":"token_revoked"}""")
        // SessionGuard checks at most once a minute in a process: an earlier test class's check must not count.
        SessionGuard::class.java.getDeclaredField("finishedOnce").apply { isAccessible = true }.setBoolean(null, false)
        val e = thrown<ApiException> { app.api.stats() }
        assertEquals(401, e.status)
        // SessionGuard re-checks /me on the app scope, then signs out with the confirmed code.
        val deadline = System.currentTimeMillis() + 30_000
        while (app.store.token != null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        assertNull(app.store.token)
        assertEquals("token_revoked", app.store.lastSignOutReason)
    }

    @Test fun gateCodesRaiseGateExceptionAndTheGateEvent() {
        answer("/api/v1/stats", 402, """{"code":"subscription_required","message":"Subscribe first"}""")
        answer("/api/v1/me", 200, """{"user":{"id":1,"name":"A"}}""")
        runBlocking {
            // UNDISPATCHED runs the async block at once, so the collector is waiting on gateEvents
            // before stats() is called and can't miss the emission. withTimeout bounds the wait to
            // 30 s.
            val event = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(30_000) { app.gateEvents.first() } }
            val e = thrown<GateException> { app.api.stats() }
            assertEquals("subscription_required", e.code)
            assertEquals("Subscribe first", e.message)
            assertEquals("subscription_required", event.await())
        }
        answer("/api/v1/stats", 403, """{"code":"approval_pending"}""")
        // approval_pending on 403 is a gate as well.
        assertEquals("approval_pending", thrown<GateException> { app.api.stats() }.code)
        // The same code on another status is not a gate.
        answer("/api/v1/stats", 403, """{"code":"subscription_required"}""")
        // Comparing the exact class is what rules out GateException, since thrown<ApiException>
        // alone would accept it.
        assertEquals(ApiException::class, thrown<ApiException> { app.api.stats() }::class)
    }

    @Test fun accountCodesChatPrivateAndPlainErrors() {
        answer("/api/v1/stats", 403, """{"code":"business_disabled","message":"Off"}""")
        assertEquals("business_disabled", thrown<AccountBlockedException> { app.api.stats() }.code)
        answer("/api/v1/stats", 403, """{"code":"chat_private"}""")
        // For chat_private the message comes from Api.CHAT_PRIVATE_TEXT, not from the server's
        // body.
        assertEquals(Api.CHAT_PRIVATE_TEXT, thrown<ChatPrivateException> { app.api.stats() }.message)
        answer("/api/v1/stats", 500, "oops")
        // A body that isn't JSON gives a generic message holding only the status code.
        assertEquals("Request failed (500)", thrown<ApiException> { app.api.stats() }.message)
    }

    @Test fun validationErrorsCarryTheFieldMessages() {
        answer("/api/v1/auth/login", 422, """{"message":"Check the form","errors":{"email":["The email is invalid."]}}""")
        val e = thrown<ApiException> { app.api.login("x", "y") }
        assertEquals(422, e.status)
        // errors keeps the JSON object of field names to message arrays.
        assertEquals("The email is invalid.", e.errors?.optJSONArray("email")?.optString(0))
    }

    @Test fun aFailedConnectionIsStatusZero() {
        // The server drops the connection after reading the request, so no HTTP status exists.
        answers["/api/v1/stats"] = MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
        val e = thrown<ApiException> { app.api.stats() }
        assertEquals(0, e.status)
        assertEquals("No connection. Check your internet and try again.", e.message)
    }

    companion object {
        /**
         * Keyed by the encoded request path; the dispatcher reads it from the server's threads,
         * hence a concurrent map.
         */
        private val answers = java.util.concurrent.ConcurrentHashMap<String, MockResponse>()
        private val server = MockWebServer()

        @BeforeClass @JvmStatic fun startServer() {
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse =
                    answers[request.requestUrl?.encodedPath] ?: MockResponse().setResponseCode(404)
            }
            server.start()
            // The server's base URL goes into the system property pelnotix.server once per class,
            // before any test runs.
            System.setProperty("pelnotix.server", server.url("/").toString())
        }

        @AfterClass @JvmStatic fun stopServer() = server.shutdown()
    }
}
