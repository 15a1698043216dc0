/*
 * Exercises group info on the in-process server, both through GroupInfoScreen with a NavLog
 * navigation and through GroupInfoViewModel directly. bound waits until the view model has the
 * viewer and the members before a test acts. Results are checked with API calls made as the
 * signed-in user, or through OtherUser calls made with the other account.
 */
package com.pelnotix.staff.ui.groupchat

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.pelnotix.staff.StandInTest
import com.pelnotix.staff.data.ApiException
import com.pelnotix.staff.data.createGroupChat
import com.pelnotix.staff.data.groupMembers
import com.pelnotix.staff.data.groupThread
import com.pelnotix.staff.data.sendGroupText
import com.pelnotix.staff.ui.hasClickLabel
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Group info: members, search and member management; leaving, deleting and reporting. */
@RunWith(RobolectricTestRunner::class)
class GroupInfoJobsTest : StandInTest() {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Reads members through the API as the signed-in user. A set makes the check ignore order.
     */
    private fun names(gid: Long) = runBlocking { app.api.groupMembers(gid) }.members.map { it.name }.toSet()

    /**
     * Binding starts the loads; the wait makes viewer and members ready to read as soon as this
     * returns.
     */
    private fun bound(gid: Long) = GroupInfoViewModel(app).also { vm ->
        vm.bind(gid)
        waitFor { vm.state.value.viewer != null && vm.state.value.membersLoaded }
    }

    @Test fun theAdminRemovesAMemberFromTheInfoScreen() {
        signIn(STAFF, password(STAFF))
        // newGroup gives a group of three members, as the count check below shows.
        val gid = app.newGroup("Info crew")
        show { GroupInfoScreen(gid, NavLog().nav) }
        rule.waitForText("Info crew")
        // Scrolls the lazy list to the member row so the row is composed before it is used.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Ali Khan"))
        rule.onNodeWithText("3 members").assertExists()
        rule.onNodeWithContentDescription("Remove Ali Khan").performClick()
        rule.onNodeWithText("Remove").performClick()

        // The count text changes once the removal is done; the API check follows it.
        rule.until { rule.onAllNodesWithText("2 members").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(setOf("Sam Staff", "Olivia Owner"), names(gid))
    }

    @Test fun membersAreSearchedByNameAndMessagesFromTwoLetters() {
        signIn(STAFF, password(STAFF))
        val gid = app.newGroup("Searchers")
        runBlocking { app.api.sendGroupText(gid, "s-1", "Samples are in", null, "") }
        val vm = bound(gid)
        assertEquals(3, vm.state.value.members.size)
        vm.setMemberQuery("ali")
        // Member search filters the loaded members by name.
        waitFor { vm.state.value.members.map { it.name } == listOf("Ali Khan") }

        // A query of one letter once trimmed starts no search: neither loading nor done is set.
        vm.setSearchQuery(" s ")
        assertFalse(vm.state.value.searchLoading || vm.state.value.searchDone)
        vm.setSearchQuery("samples")
        waitFor { vm.state.value.searchDone }
        // Message search finds the text sent before binding.
        assertEquals(listOf("Samples are in"), vm.state.value.searchResults.map { it.body })
    }

    @Test fun theOwnerMakesAStaffMemberAGroupAdminAndBackAndJoinsAGroupSheIsNotIn() {
        signIn(STAFF, password(STAFF))
        // Made by the staff user with only a customer, so the owner is not a member of this group.
        val staffOnly = runBlocking { app.api.createGroupChat("Staff room", customerIds = listOf(1)) }.group.id

        signIn(OWNER, password(OWNER))
        val gid = runBlocking { app.api.createGroupChat("Promotions", userIds = listOf(3)) }.group.id
        fun samIsAdmin() = runBlocking { app.api.groupMembers(gid) }.members.first { it.name == "Sam Staff" }.isAdmin
        show { GroupInfoScreen(gid, NavLog().nav) }
        rule.waitForText("Promotions")
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Sam Staff"))
        // The click label picks the member row that opens its options sheet.
        rule.onNode(hasText("Sam Staff") and hasClickLabel("Member options")).performClick()
        rule.onNodeWithText("Make group admin").performClick()
        rule.until { samIsAdmin() }
        // The sheet shows the new role at once but ignores taps on the member until the app has the answer.
        rule.until { rule.onAllNodesWithText("Sam Staff is now a group admin").fetchSemanticsNodes().isNotEmpty() }
        rule.waitForText("Remove as group admin")
        rule.onNodeWithText("Remove as group admin").performClick()
        rule.until { !samIsAdmin() }

        // bound also works on a group the owner is not in; viewer is then present with isMember
        // false.
        val owners = bound(staffOnly)
        assertFalse(owners.state.value.viewer!!.isMember)
        owners.joinAsOwner()
        waitFor { owners.state.value.viewer!!.isMember }
        assertTrue("Olivia Owner" in names(staffOnly))
    }

    @Test fun theCreatorDeletesTheGroupAndBothScreensClose() {
        signIn(STAFF, password(STAFF))
        val gid = app.newGroup("Short lived")
        val nav = NavLog()
        show { GroupInfoScreen(gid, nav.nav) }
        rule.waitForText("Short lived")
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Delete group"))
        rule.onNodeWithText("Delete group").performClick()
        rule.onNodeWithText("Delete").performClick()

        // Deleting closes the info screen and the chat behind it, so back is logged twice.
        rule.until { nav.log == listOf("back", "back") }
        val e = runCatching { runBlocking { app.api.groupThread(gid) } }.exceptionOrNull() as ApiException
        // The deleted group answers 404 from then on.
        assertEquals(404, e.status)
    }

    @Test fun aMemberLeavesAGroup() {
        signIn(STAFF, password(STAFF))
        val owner = OtherUser(OWNER)
        // The owner creates the group with user 3 through raw API calls, so the staff user is a
        // member but not the creator.
        val gid = owner.call("POST", "/group-chats", JSONObject().put("name", "Owner's room").put("user_ids", JSONArray().put(3)))
            .getJSONObject("group").getLong("id")
        val vm = bound(gid)
        // closed holds the values recorded from vm.closed from here on.
        val closed = vm.record(vm.closed)
        vm.leave()
        // Leaving emits left as the close reason.
        waitFor { closed == listOf("left") }
        val left = owner.call("GET", "/group-chats/$gid/members").getJSONArray("members")
        // Only the creator's name remains in the member list.
        assertEquals(listOf("Olivia Owner"), (0 until left.length()).map { left.getJSONObject(it).getString("name") })
    }

    @Test fun reportingAGroupTwiceSaysItIsAlreadyReported() {
        signIn(STAFF, password(STAFF))
        val vm = bound(app.newGroup("Reported"))
        val toasts = vm.record(vm.toasts)
        // A blank details string is sent as given; the first report is thanked.
        vm.report("spam", " ", {})
        waitFor { toasts.size == 1 }
        vm.report("spam", "", {})
        waitFor { toasts.size == 2 }
        // A second report of the same group gets a second toast saying it was already reported.
        assertEquals(listOf("Thanks. The owner will review this group.", "You already reported this group. The owner will review it."), toasts)
    }
}
