package com.pelnotix.staff.ui.thread

import androidx.lifecycle.SavedStateHandle
import com.pelnotix.staff.StandInTest
import com.pelnotix.staff.data.groupMessages
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

/** A group message written while the server can't be reached waits in the queue; this class stops its stand-in. */
@RunWith(RobolectricTestRunner::class)
class GroupThreadQueueTest : StandInTest() {
    @Test fun aMessageSentWithNoConnectionIsQueuedAndGoesWhenTheQueueIsFlushed() {
        signIn(STAFF, password(STAFF))
        val vm = GroupThreadViewModel(app, SavedStateHandle(mapOf("id" to 1L)))
        waitFor { !vm.state.value.loading }
        val port = server.url.substringAfterLast(':').toInt()
        server.shutdown()

        vm.sendText("Are you there?")
        waitFor { vm.state.value.messages.any { it.body == "Are you there?" && it.status == "queued" } }
        assertTrue(vm.state.value.offline)

        // The server is back (from its seed, so a new sign-in).
        server = StubServer().also { it.start(port) }
        signIn(STAFF, password(STAFF))
        vm.flushQueue()
        waitFor { vm.state.value.messages.any { it.body == "Are you there?" && it.id > 0 } }
        assertTrue(runBlocking { app.api.groupMessages(1, "") }.messages.any { it.body == "Are you there?" })
    }
}
