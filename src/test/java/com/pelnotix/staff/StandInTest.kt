package com.pelnotix.staff

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.Snapshot
import androidx.core.content.FileProvider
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
import org.robolectric.android.controller.ActivityController
import stubs.StubServer

/**
 * Base of the tests that run the app against the server stand-in: each test class gets a fresh
 * stand-in on 127.0.0.1, and the app is pointed at it before Robolectric creates [App].
 */
abstract class StandInTest {
    protected val app: App get() = ApplicationProvider.getApplicationContext()

    /** Signs in as the login screen does (login, then /me, then the app's signed-in start). */
    protected fun signIn(email: String, password: String) = runBlocking {
        signedInAt = synchronized(server.state) { server.state.events.lastOrNull()?.seq ?: 0L }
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
        return Robolectric.buildActivity(ComponentActivity::class.java).also { shown += it }.setup().get()
            .apply { setContent { PelnotixTheme { content() } } }
            .also { catchUp() }
    }

    private var signedInAt = -1L

    /**
     * A newly signed-in app replays the stand-in's earlier events once its socket is up (a sync from
     * cursor 0): a shown screen waits a while for that replay, so it does not undo the test's own changes.
     */
    private fun catchUp() {
        if (signedInAt < 0 || app.store.user?.isAdmin == true || app.store.token == null) return
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end && !(app.realtime.connected.value && app.store.syncCursor >= signedInAt)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /**
     * Runs the paused main looper, moving its clock on, until [done] holds: view-model work ends on
     * the main thread while its requests run on OkHttp's threads (the compose rule's waitUntil does
     * not run the looper).
     */
    protected fun waitFor(timeoutMs: Long = 30_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    private val shown = mutableListOf<ActivityController<ComponentActivity>>()

    /**
     * Outside a test's compose rule, runs what the main looper still holds once the test and its
     * compose environment end: the reset between tests would drop a message of Compose's
     * dispatcher and leave it waiting for good, so no later test got idle.
     */
    @get:Rule(order = Int.MIN_VALUE) val drainMainLooper = object : ExternalResource() {
        override fun after() {
            // A shown activity outlives its test unless destroyed: the next test's compose rule would find its screen.
            shown.forEach { it.pause().stop().destroy() }
            shown.clear()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // FileProvider keeps the first test's folders for the process: the next App has other ones.
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        }
    }

    companion object {
        const val OWNER = "owner@example.com"
        const val STAFF = "staff@example.com"
        const val PENDING = "pending@example.com"
        const val ADMIN = "admin@example.com"
        fun password(email: String) = email.substringBefore('@') + "-pass-1"

        lateinit var server: StubServer

        private var applyingWrites = false

        @BeforeClass @JvmStatic fun startStandIn() {
            // Each test's new App writes the theme's snapshot state in onCreate. Until a screen has started
            // Compose's global snapshot manager nothing applies those writes, and a compose rule then never
            // gets idle (a first test without a screen left every later one waiting): apply them as they happen.
            if (!applyingWrites) {
                applyingWrites = true
                Snapshot.registerGlobalWriteObserver { Snapshot.sendApplyNotifications() }
            }
            server = StubServer()
            System.setProperty("pelnotix.server", server.start())
        }

        @AfterClass @JvmStatic fun stopStandIn() = server.shutdown()
    }
}
