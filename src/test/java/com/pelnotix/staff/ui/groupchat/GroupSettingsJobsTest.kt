/*
 * Drives the group settings screens and their view models end to end against the server that
 * StandInTest provides. It covers editing name, description and photo, switching privacy presets,
 * managing the invite link and settling join requests. Each test signs in, then creates its own
 * group with App.newGroup or uses seeded group 1. It acts either through Compose UI shown in the
 * empty rule, or directly on a view model after bind. Results are read back from the server with
 * app.api calls rather than taken from view-model state.
 */
package com.pelnotix.staff.ui.groupchat

import android.graphics.Bitmap
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.pelnotix.staff.StandInTest
import com.pelnotix.staff.data.groupInvite
import com.pelnotix.staff.data.groupMembers
import com.pelnotix.staff.data.groupThread
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Editing a group, its privacy, its invite link and its join requests. */
@RunWith(RobolectricTestRunner::class)
class GroupSettingsJobsTest : StandInTest() {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Reads the group through the thread endpoint, so assertions see what the server saved.
     */
    private fun served(gid: Long) = runBlocking { app.api.groupThread(gid) }.group

    @Test fun adminRenamesAndDescribesTheGroup() {
        signIn(STAFF, password(STAFF))
        val gid = app.newGroup("Old name")
        var closed = false
        // The close callback flips closed, so waiting on it means Save finished and the screen
        // left.
        show { GroupEditScreen(gid) { closed = true } }
        rule.waitForText("Old name")
        // The first text field is the name and the last is the description. Replacement clears the
        // old name, while input appends to the description, which this new group starts without.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("New name")
        rule.onAllNodes(hasSetTextAction()).onLast().performTextInput("Weekly planning")
        rule.onNodeWithText("Save").performClick()

        rule.until { closed }
        assertEquals("New name", served(gid).name)
        assertEquals("Weekly planning", served(gid).description)
    }

    /**
     * A name of only spaces must set nameError. Next, a 20×20 JPEG is written to the cache and
     * uploaded; afterwards both the view model and the server must carry an avatar URL and the
     * file must be gone. Removing the photo must then clear the server's URL.
     */
    @Test fun aBlankNameIsRefusedAndThePhotoIsUploadedThenRemoved() {
        signIn(STAFF, password(STAFF))
        val gid = app.newGroup("Photo club")
        val vm = GroupEditViewModel(app)
        vm.bind(gid)
        // Edits are made only once bind has loaded the group.
        waitFor { vm.state.value.group != null }
        vm.setName("  ")
        vm.save()
        assertEquals("Give the group a name.", vm.state.value.nameError)

        val photo = File(app.cacheDir, "group.jpg").apply {
            outputStream().use { Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        vm.uploadPhoto(photo)
        // Waiting for photoBusy to clear lets the assertions read the finished upload.
        waitFor { !vm.state.value.photoBusy }
        assertNotNull(vm.state.value.group!!.avatarUrl)
        assertNotNull(served(gid).avatarUrl)
        assertFalse(photo.exists())
        vm.removePhoto()
        waitFor { !vm.state.value.photoBusy }
        assertNull(served(gid).avatarUrl)
    }

    /**
     * Choosing Channel must save admins-only sending with hidden members. Going back to Group
     * shows members again, which needs a confirmation. Until Show names is tapped the server still
     * hides members and the save count stays at 1.
     */
    @Test fun adminMakesTheGroupAChannelThenConfirmsShowingTheMembersAgain() {
        signIn(STAFF, password(STAFF))
        val gid = app.newGroup("Announcements")
        var saves = 0
        show { GroupPrivacyScreen(gid) { saves++ } }
        rule.waitForText("Channel")
        // Requiring a click action picks the selectable option, not just any node reading Channel.
        rule.onNode(hasText("Channel") and hasClickAction()).performClick()
        rule.onNodeWithText("Save").performClick()
        rule.until { saves == 1 }
        with(served(gid).privacy) { assertEquals("admins", sendPolicy); assertFalse(membersVisible) }

        rule.onNode(hasText("Group") and hasClickAction()).performClick()
        rule.onNodeWithText("Save").performClick()
        rule.waitForText("Show every member's name?")
        assertFalse(served(gid).privacy.membersVisible)
        rule.onNodeWithText("Show names").performClick()
        rule.until { saves == 2 }
        with(served(gid).privacy) { assertEquals("all", sendPolicy); assertTrue(membersVisible) }
    }

    /**
     * reset is awaited by the token changing, and the new token must equal the server's. The link
     * is then turned off and approval on, and the test waits until busy is empty before reading
     * the server.
     */
    @Test fun adminResetsTheInviteLinkAndTurnsTheLinkOffAndApprovalOn() {
        signIn(STAFF, password(STAFF))
        val gid = app.newGroup("Invites")
        val vm = GroupInviteViewModel(app)
        vm.bind(gid)
        waitFor { vm.state.value.invite != null }
        val old = vm.state.value.invite!!.token
        vm.reset()
        waitFor { vm.state.value.invite!!.token != old }
        assertEquals(vm.state.value.invite!!.token, runBlocking { app.api.groupInvite(gid) }.token)

        vm.setEnabled(false)
        vm.setApproval(true)
        waitFor { vm.state.value.busy.isEmpty() }
        val served = runBlocking { app.api.groupInvite(gid) }
        assertFalse(served.enabled)
        assertTrue(served.joinApproval)
    }

    @Test fun aMemberWhoIsNotAnAdminIsToldOnlyAdminsShareTheLink() {
        signIn(STAFF, password(STAFF))
        // The owner creates this group over plain HTTP with user id 3 as a member. The signed-in
        // staff user sees it without admin rights.
        val gid = OtherUser(OWNER).call("POST", "/group-chats", JSONObject().put("name", "Owner's room").put("user_ids", JSONArray().put(3)))
            .getJSONObject("group").getLong("id")
        show { GroupInviteScreen(gid, NavLog().nav) }
        rule.waitForText("Only admins can share this group")
    }

    /**
     * stale is a view model that loaded group 1's single request before the screen acts. The
     * screen approves that request, and its row leaves the screen's list. Rejecting the same
     * request from stale must then fail with the already-handled toast, and the row must return to
     * stale's list.
     */
    @Test fun adminApprovesTheWaitingCustomerAndAStaleDecisionPutsTheRowBack() {
        signIn(STAFF, password(STAFF))
        val stale = GroupRequestsViewModel(app)
        stale.bind(1)
        waitFor { stale.state.value.loaded }
        assertEquals(listOf("Bea Lopez"), stale.state.value.items.map { it.customerName })

        show { GroupRequestsScreen(1) {} }
        // The stale list is another phone's: no live update may refresh it.
        app.realtime.stop()
        // Her row's name carries her country's flag.
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Bea Lopez", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Approve").performClick()
        rule.until { rule.onAllNodesWithText("No one is waiting").fetchSemanticsNodes().isNotEmpty() }
        // The row leaves at once; the approval is sent after.
        rule.until { "Bea Lopez" in runBlocking { app.api.groupMembers(1) }.members.map { it.name } }
        assertTrue("Bea Lopez" in runBlocking { app.api.groupMembers(1) }.members.map { it.name })

        // Recording starts before reject, so the toast emitted on failure is caught. It is
        // collected in the view model's own scope.
        val toasts = stale.record(stale.toasts)
        stale.reject(stale.state.value.items.single())
        waitFor { toasts.isNotEmpty() }
        assertEquals(listOf("This request was already handled."), toasts)
        assertEquals(listOf("Bea Lopez"), stale.state.value.items.map { it.customerName })
    }
}
