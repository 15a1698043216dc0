/*
 * Runs the gallery screen on the in-process server with a navigation that logs each request as a
 * string, so taps are checked as log entries. One test sends a photo and a document before the
 * screen is shown, then walks the media, links and docs tabs. The other opens a group id that is
 * not available and checks the gone state and its back button.
 */
package com.pelnotix.staff.ui.gallery

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pelnotix.staff.StandInTest
import com.pelnotix.staff.data.sendFile
import com.pelnotix.staff.ui.loggingNav
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A chat's media, links and documents; a photo opens its message, a link or document opens its address. */
@RunWith(RobolectricTestRunner::class)
class GalleryJobsTest : StandInTest() {
    @get:Rule val rule = createEmptyComposeRule()

    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun described(text: String) = rule.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty()

    @Test fun galleryShowsMediaLinksAndDocsAndOpensThem() {
        signIn(STAFF, password(STAFF))
        // Bea's chat holds a link already: "We do, in 5 to 7 days. See https://example.com/shipping".
        val conv = synchronized(server.state) { server.state.convs.values.first { it.customerId == 2L }.id }
        // The file only has to exist for the upload; the test never reads an image from it.
        val photo = File(app.cacheDir, "shelf.png").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        val doc = File(app.cacheDir, "list.pdf").apply { writeText("%PDF-1.4 prices") }
        // Both sends run in one runBlocking and are paired with to, so sent is the photo message
        // and file is the document message.
        val (sent, file) = runBlocking {
            app.api.sendMedia(conv, "g-photo", "image", photo, "image/png", null, "Shelf photo", null) to
                app.api.sendFile(conv, "g-doc", doc, "application/pdf", "price-list.pdf", null, null)
        }
        val log = mutableListOf<String>()
        show { GalleryScreen("direct", conv, loggingNav(log)) }
        // The photo tile's description joins Photo: with the caption sent above.
        waitFor { described("Photo: Shelf photo") }
        rule.onNodeWithContentDescription("Photo: Shelf photo").performClick()
        waitFor { shows("Show in chat") }
        rule.onNodeWithText("Show in chat").performClick()
        // A photo opens its message: the log holds the kind, the conversation id and the message
        // id, joined by colons.
        assertEquals("direct:$conv:${sent.id}", log.last())

        rule.onNodeWithText("Links").performClick()
        waitFor { shows("https://example.com/shipping") }
        rule.onNodeWithText("https://example.com/shipping").performClick()
        // A link opens its address rather than its message.
        assertEquals("url:https://example.com/shipping", log.last())

        rule.onNodeWithText("Docs").performClick()
        waitFor { described("Download price-list.pdf") }
        rule.onNodeWithContentDescription("Download price-list.pdf").performClick()
        // A document opens the download address from the sent message's media.
        assertEquals("url:${file.media!!.downloadUrl}", log.last())
    }

    @Test fun aGroupThatIsGoneShowsTheGoneState() {
        signIn(STAFF, password(STAFF))
        val log = mutableListOf<String>()
        // The expected text shows the signed-in user cannot see this group id.
        show { GalleryScreen("group", 9_999L, loggingNav(log)) }
        waitFor { shows("You're no longer in this group") }
        rule.onNodeWithText("Go back").performClick()
        // Go back only asks to go back; nothing else was logged before it.
        assertEquals(listOf("back"), log)
    }
}
