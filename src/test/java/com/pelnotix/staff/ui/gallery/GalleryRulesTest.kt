/*
 * Checks galleryDedupe and the GalleryViewModel against the in-process server. The view model is
 * bound to a chat kind and id and keeps a separate state for each tab. Tests wait on running()
 * before they read that state.
 */
package com.pelnotix.staff.ui.gallery

import com.pelnotix.staff.StandInTest
import com.pelnotix.staff.data.GalleryItem
import com.pelnotix.staff.ui.running
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The gallery view model's rules on the stand-in: de-duplication and what a failed load leaves. */
@RunWith(RobolectricTestRunner::class)
class GalleryRulesTest : StandInTest() {
    @Test fun rowsAreDedupedByKindMessageAndUrl() {
        // Only kind, message id and url vary; every other field is the same filler.
        fun item(kind: String, msg: Long, url: String?) = GalleryItem(msg, kind, "text", "", null, null, null, url, null, "")
        val list = listOf(item("link", 1, "a"), item("link", 1, "b"), item("media", 1, null), item("link", 1, "a"))
        // The fourth item repeats the first in kind, message and url and is dropped. The second
        // differs by url and the third by kind, so both stay, in order.
        assertEquals(list.take(3), galleryDedupe(list))
    }

    @Test fun aFailedLoadKeepsShownRowsOrShowsTheError() {
        signIn(STAFF, password(STAFF))
        val conv = synchronized(server.state) { server.state.convs.values.first { it.customerId == 1L }.id }
        val photo = File(app.cacheDir, "p.png").apply { writeBytes(ByteArray(16)) }
        runBlocking { app.api.sendMedia(conv, "r-photo", "image", photo, "image/png", null, null, null) }
        val vm = GalleryViewModel(app)
        vm.bind("direct", conv)
        waitFor { vm.state.value.tabState("media").loaded && vm.running() == 1 }
        val rows = vm.state.value.tabState("media").items
        assertEquals(1, rows.size)

        // Swapping the stored token makes the next requests fail as unauthenticated. The finally
        // block puts it back even if the wait times out.
        val token = app.store.token
        app.store.token = "ended"
        try {
            // The refresh runs on a tab that already has rows, while the docs tab is loaded for
            // the first time.
            vm.refresh("media")
            vm.select("docs")
            waitFor { vm.running() == 1 }
        } finally {
            app.store.token = token
        }
        val media = vm.state.value.tabState("media")
        // A failed refresh leaves the rows already shown, keeps loaded true and sets no error.
        assertEquals(rows, media.items)
        assertTrue(media.loaded)
        assertNull(media.error)
        // A tab with nothing shown gets the server's message as its error.
        assertEquals("Unauthenticated.", vm.state.value.tabState("docs").error)

        // A direct chat that is not there is an error, not the gone state of a group.
        val missing = GalleryViewModel(app)
        missing.bind("direct", 9_999L)
        waitFor { missing.running() == 1 }
        assertNull(missing.state.value.gone)
        // For a direct chat, gone stays null and the missing chat shows as the media tab's error.
        assertEquals("This chat is not available any more.", missing.state.value.tabState("media").error)
    }

    @Test fun aNextPageWaitsForARunningRefresh() {
        signIn(STAFF, password(STAFF))
        val conv = synchronized(server.state) { server.state.convs.values.first { it.customerId == 2L }.id }
        val photo = File(app.cacheDir, "p.png").apply { writeBytes(ByteArray(16)) }
        // Sends 31 photos so that loadMore, called below, has rows past the first page to ask for.
        repeat(31) { runBlocking { app.api.sendMedia(conv, "r-photo-$it", "image", photo, "image/png", null, null, null) } }
        val vm = GalleryViewModel(app)
        vm.bind("direct", conv)
        waitFor { vm.state.value.tabState("media").loaded && vm.running() == 1 }
        vm.refresh("media")
        // loadMore is called while the refresh is still running; the test expects it to wait
        // rather than leave refreshing set.
        vm.loadMore("media")
        waitFor { vm.running() == 1 }
        assertFalse(vm.state.value.tabState("media").refreshing)
    }
}
