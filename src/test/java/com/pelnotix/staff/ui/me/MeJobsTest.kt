/*
 * Tests the profile screen and its dialogs for a signed-in staff member, on the small screen set
 * by the Config qualifier. It covers renaming, the change-password dialog's local and server
 * errors, uploading a picked photo as the avatar, and social links with a per-row error. It also
 * checks that notification preferences (quiet hours, sound, tone) reach the server's device
 * record. me() builds MeScreen with empty callbacks and returns what show returns; one test passes
 * that to ViewModelProvider to reach the screen's own MeViewModel. Tests that touch devices set
 * app.store.fcmToken first, so the device entry in server.state can be found under that key.
 */
package com.pelnotix.staff.ui.me

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.pelnotix.staff.StandInTest
import com.pelnotix.staff.data.socialInfo
import com.pelnotix.staff.ui.main.ShellActions
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * My profile, my social links and my notification preferences, against the stand-in. On a bigger screen than
 * Robolectric's own, a text field in a dialog never lets Compose get idle (Robolectric issue 8460).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h470dp")
class MeJobsTest : StandInTest() {
    @get:Rule val rule = createEmptyComposeRule()

    private fun me() = show {
        val none = {}
        // ShellActions and MeScreen take their arguments by position; every lambda is empty, so
        // any navigation the screen asks for does nothing.
        MeScreen(
            ShellActions({}, none, none, none, none, none, none, none, none, none, none, none, none, none, none, none, none, none, {}, none),
            {}, false, null, null, 0,
        )
    }

    private fun seen(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]


    @Test fun nameIsSavedAndAWrongPasswordShowsInTheDialog() {
        signIn(STAFF, password(STAFF))
        // show's result is used as the ViewModelStoreOwner, so this is the MeViewModel the screen
        // itself uses.
        val model = ViewModelProvider(me())[MeViewModel::class.java]
        // The screen's own profile refresh lands first: a later answer would put the old name back.
        rule.waitUntil(30_000) { seen("Sam Staff") && !model.refreshing }
        rule.onNodeWithText("Name").performClick()
        // The dialog's hint is the sign that it is open before its field is edited.
        rule.waitUntil(30_000) { seen("Customers see this name in the chat.") }
        field(0).performTextReplacement("Sam Renamed")
        rule.onNodeWithText("Save").performClick()
        rule.waitUntil(30_000) { seen("Name saved") && seen("Sam Renamed") }
        assertEquals("Sam Renamed", runBlocking { app.api.me() }.user.name)
        rule.waitUntil(30_000) { !seen("Name saved") } // the snackbar covers the tiles

        // [0] takes the first of several nodes with the text Password.
        rule.onAllNodesWithText("Password")[0].performClick()
        rule.waitUntil(30_000) { seen("New password again") }
        // The dialog's fields in order are current, new and repeated new password.
        field(0).performTextReplacement("not-my-password")
        field(1).performTextReplacement("short")
        // On this small screen the dialog's buttons get no height, so they are pressed through their click action.
        rule.onNodeWithText("Change").performSemanticsAction(SemanticsActions.OnClick)
        // The dialog's own check stops a short password before the server is asked.
        rule.waitUntil(30_000) { seen("The new password needs at least 8 characters.") }
        // With both new fields matching and long enough, the only check left is the server's check
        // of the current password.
        field(1).performTextReplacement("brand-new-pass")
        field(2).performTextReplacement("brand-new-pass")
        rule.onNodeWithText("Change").performSemanticsAction(SemanticsActions.OnClick)
        rule.waitUntil(30_000) { seen("The current password is wrong.") }
    }

    /** With the start's native graphics, as a picked photo is read when the program runs. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun uploadedPhotoBecomesMyAvatar() {
        signIn(STAFF, password(STAFF))
        val picked = File(app.cacheDir, "picked.jpg")
        // A 700 by 500 solid blue JPEG at quality 90 is written to the cache directory and passed
        // on as a file Uri.
        picked.outputStream().use { Bitmap.createBitmap(700, 500, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val model = MeViewModel(app)
        // The screen's own profile refresh lands first, as it does before anyone picks a photo.
        waitFor { !model.refreshing }
        model.uploadAvatar(Uri.fromFile(picked))
        // The upload is finished once uploading is false; the avatar URL must then be set and
        // match the server's.
        waitFor { !model.uploading }
        assertNotNull(app.store.user?.avatarUrl)
        assertEquals(app.store.user?.avatarUrl, runBlocking { app.api.me() }.user.avatarUrl)
    }

    @Test fun socialLinksAreSavedAndABadLinkShowsOnItsRow() {
        signIn(STAFF, password(STAFF))
        var saved = -1
        // saved is -1 until onSaved runs; it then receives the number of saved links, 1 here.
        show { MeSocialDialog(onSaved = { saved = it }, onDismiss = {}) }
        rule.waitUntil(30_000) { seen("No links yet.") }
        rule.onNodeWithText("Add link").performClick()
        rule.waitUntil(30_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // A link without a scheme is refused with an error on its own row.
        field(0).performTextReplacement("facebook.com/sam")
        rule.onNodeWithText("Save").performClick()
        rule.waitUntil(30_000) { seen("Enter a full https:// link.") }
        field(0).performTextReplacement("https://facebook.com/sam")
        rule.onNodeWithText("Save").performClick()
        rule.waitUntil(30_000) { saved == 1 }
        val links = runBlocking { app.api.socialInfo() }.links
        // The saved row comes back with the platform facebook and the full URL.
        assertEquals(listOf("facebook" to "https://facebook.com/sam"), links.map { it.platform to it.url })
    }

    @Test fun quietHoursGoToTheServerWithTheDevice() {
        signIn(STAFF, password(STAFF))
        app.store.fcmToken = "device-n6"
        me()
        rule.onNodeWithText("Quiet hours").performScrollTo().performClick()
        rule.onNodeWithText("22:00").performScrollTo().performClick()
        rule.onNodeWithText("23:30").performScrollTo().performClick()
        // quietFrom is kept as minutes since midnight: 23 * 60 + 30 = 1410.
        assertEquals(23 * 60 + 30, app.store.quietFrom)
        // The device's quietHours is read as a string, so the checks below match JSON fragments.
        val device = { synchronized(server.state) { server.state.devices["device-n6"]?.quietHours?.toString() } }
        waitFor(30_000) { device()?.contains("\"from\":\"23:30\"") == true }
        assertTrue(device()!!.contains("\"enabled\":true"))
        // The end time keeps 07:00, since only the start was changed.
        assertTrue(device()!!.contains("\"to\":\"07:00\""))
    }

    @Test fun soundAndToneGoToTheServerWithTheDevice() {
        signIn(STAFF, password(STAFF))
        app.store.fcmToken = "device-tone"
        // As in a build with a Firebase setup; the stored token stands in for the one Google would give.
        val firebase = FirebaseApp.initializeApp(app, FirebaseOptions.Builder().setApplicationId("1:1:android:1")
            .setProjectId("stand-in").setApiKey("stand-in").build())
        try {
            me()
            val channel = { synchronized(server.state) { server.state.devices["device-tone"]?.channelId } }
            rule.onNodeWithText("Message sound on iPhone").performScrollTo().performClick()
            // Sound off gives the channel messages_silent, sound back on gives messages_ plus the
            // effective tone, and choosing Ding gives messages_ding.
            waitFor(40_000) { channel() == "messages_silent" }
            rule.onNodeWithText("Message sound on iPhone").performScrollTo().performClick()
            waitFor(40_000) { channel() == "messages_" + app.store.effectiveTone }
            rule.onNodeWithText("Ding").performScrollTo().performClick()
            waitFor(40_000) { channel() == "messages_ding" }
        } finally {
            // Deleted so no FirebaseApp is left for later tests that expect no Firebase setup.
            firebase.delete()
        }
    }
}
