package com.pelnotix.staff

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.pelnotix.staff.ui.theme.PelnotixTheme
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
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

    /** Shows [content] in a plain activity, in the app's theme, for an empty compose rule to find. */
    protected fun show(content: @Composable () -> Unit): ComponentActivity =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply { setContent { PelnotixTheme { content() } } }

    /**
     * Around each test and its compose rule. Before: lifecycle keeps its first factory of
     * AndroidViewModels in a static field, with the Application it was made for, so a screen's
     * viewModel() in any later test got the first test's App (its Api and Store): drop it. After:
     * runs what the main looper still holds, else the reset between tests drops a message of
     * Compose's dispatcher and leaves it waiting for good, so no later test gets idle.
     */
    @get:Rule(order = Int.MIN_VALUE) val freshProcess = object : ExternalResource() {
        override fun before() = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .run { isAccessible = true; set(null, null) }
        override fun after() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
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
