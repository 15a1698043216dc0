package com.pelnotix.staff

import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.pelnotix.staff.ui.theme.PelnotixTheme
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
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

    private val shown = mutableListOf<ActivityController<ComponentActivity>>()

    /** Shows [content] in a plain activity, in the app's theme, for an empty compose rule to find. */
    protected fun show(content: @Composable () -> Unit): ComponentActivity =
        Robolectric.buildActivity(ComponentActivity::class.java).also { shown += it }.setup().get()
            .apply { setContent { PelnotixTheme { content() } } }

    /**
     * Outermost, so it wraps the compose rule. Robolectric gives each test a new App and drops what is left queued on
     * the main looper, but some library state lives on from test to test: the view-model factory keeps the first
     * test's App (viewModel() would hand out view models of an old App), and Compose's main dispatcher keeps a dropped
     * callback marked as posted (nothing dispatched to it would run again). Both are reset before each test; after it,
     * a shown screen is taken off its window, so its composition ends with the test.
     */
    @get:Rule(order = Int.MIN_VALUE) val settle = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
                val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
                ReflectionHelpers.setField(ui, "scheduledTrampolineDispatch", false)
                ReflectionHelpers.setField(ui, "scheduledFrameDispatch", false)
                ui.dispatch(EmptyCoroutineContext, Runnable {}) // posts again what is still queued
                try { base.evaluate() } finally {
                    shown.forEach { it.get().findViewById<ViewGroup>(android.R.id.content)?.removeAllViews(); it.pause().stop().destroy() }
                    shown.clear()
                }
            }
        }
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
