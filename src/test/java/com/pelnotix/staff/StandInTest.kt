package com.pelnotix.staff

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.pelnotix.staff.ui.theme.PelnotixTheme
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/**
 * Base of the tests that run the app against the server stand-in: each test class gets a fresh
 * stand-in on 127.0.0.1, and the app is pointed at it before Robolectric creates [App].
 */
abstract class StandInTest {
    protected val app: App get() = ApplicationProvider.getApplicationContext()

    /**
     * Outermost rule: once the test and its other rules end, runs the main looper's due work, so a
     * dispatch that Compose queued is not dropped with the looper's queue (Compose would never be
     * idle again in the later test classes of the same run).
     */
    @get:Rule(order = Int.MIN_VALUE) val drainMainLooper = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() = try { base.evaluate() } finally { shadowOf(Looper.getMainLooper()).idle() }
        }
    }

    /** Signs in as the login screen does (login, then /me, then the app's signed-in start). */
    protected fun signIn(email: String, password: String) = runBlocking {
        app.api.login(email, password)
        app.api.me()
        app.onLoggedIn()
    }

    /**
     * Shows [content] in a plain activity, in the app's theme, for an empty compose rule to find.
     * Android's default view-model factory keeps the first App it is given for the whole process,
     * so it is dropped first: the screens' view models then get this test's App.
     */
    protected fun show(content: @Composable () -> Unit): ComponentActivity {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        return Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply { setContent { PelnotixTheme { content() } } }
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
