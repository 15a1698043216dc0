package com.pelnotix.staff

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.BeforeClass
import stubs.StubServer

/**
 * Base of the tests that run the app against the server stand-in: each test class gets a fresh
 * stand-in on 127.0.0.1, and the app is pointed at it before Robolectric creates [App].
 */
abstract class StandInTest {
    protected val app: App get() = ApplicationProvider.getApplicationContext()

    /** Signs in as the login screen does (login, then /me, then the app's signed-in start). */
    protected fun signIn(email: String, password: String) = runBlocking {
        app.api.login(email, password)
        app.api.me()
        app.onLoggedIn()
    }

    companion object {
        const val OWNER = "owner@example.com"
        const val STAFF = "staff@example.com"
        const val PENDING = "pending@example.com"
        const val ADMIN = "admin@example.com"
        fun password(email: String) = email.substringBefore('@') + "-pass-1"

        lateinit var server: StubServer

        @BeforeClass @JvmStatic fun startStandIn() {
            server = StubServer()
            System.setProperty("pelnotix.server", server.start())
        }

        @AfterClass @JvmStatic fun stopStandIn() = server.shutdown()
    }
}
