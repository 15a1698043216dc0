/*
 * Covers creating groups and adding people to an existing one, through NewGroupScreen,
 * GroupAddMembersScreen and their view models, against the server StandInTest provides. Outcomes
 * are read back from the server: names gives a group's member display names, and groupThread its
 * stored name, description, privacy and avatar. Navigation is observed through the entries NavLog
 * records, and add results through the latest Robolectric toast. The settings test changes
 * server-wide state and restores it in a finally block, so later tests start from the seeded
 * values.
 */
package com.pelnotix.staff.ui.groupnew

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.pelnotix.staff.StandInTest
import com.pelnotix.staff.data.createGroupChat
import com.pelnotix.staff.data.groupMembers
import com.pelnotix.staff.data.groupThread
import com.pelnotix.staff.data.updateOwnerSettings
import com.pelnotix.staff.ui.groupchat.NavLog
import com.pelnotix.staff.ui.groupchat.until
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Creating a group and adding people to one on the stand-in. */
@RunWith(RobolectricTestRunner::class)
class NewGroupJobsTest : StandInTest() {
    @get:Rule val rule = createEmptyComposeRule()

    private fun waitForText(text: String) =
        rule.waitUntil(30_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * A set ignores order and repeats, so checks compare membership only.
     */
    private fun names(gid: Long) = runBlocking { app.api.groupMembers(gid) }.members.map { it.name }.toSet()

    @Test fun staffPicksACustomerNamesTheGroupAndTheNewGroupOpens() {
        signIn(STAFF, password(STAFF))
        val nav = NavLog()
        show { NewGroupScreen(chatNav = nav.nav) }
        waitForText("Ali Khan")
        // The name can appear more than once in the picker, so the first node is tapped.
        rule.onAllNodesWithText("Ali Khan").onFirst().performClick()
        rule.onNodeWithText("Next").performClick()
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Spring launch")
        rule.onNodeWithText("Create group").performClick()

        rule.until { nav.log.any { it.startsWith("group:") } }
        // The id is the second colon-separated part of the nav entry; for example group:12:0 gives
        // 12.
        val gid = nav.log.first { it.startsWith("group:") }.split(":")[1].toLong()
        assertEquals("Spring launch", runBlocking { app.api.groupThread(gid) }.group.name)
        assertEquals(setOf("Sam Staff", "Ali Khan"), names(gid))
    }

    /**
     * Built only through the view model: name, description, the channel preset and a file URI for
     * a 60×40 PNG are set before create with one customer. A createdId above zero marks success.
     */
    @Test fun aChannelIsMadeWithItsDescriptionAndPhoto() {
        signIn(STAFF, password(STAFF))
        val photo = File(app.cacheDir, "crew.png").apply {
            outputStream().use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val vm = NewGroupViewModel(app)
        vm.setName("News")
        vm.setDescription("Updates for our regulars")
        vm.setPreset("channel")
        vm.setPhoto(Uri.fromFile(photo).toString())
        vm.create(listOf(Participant("customer", 2, "Bea Lopez", null, "", false, false, false)))
        waitFor { vm.state.value.createdId > 0 }

        val group = runBlocking { app.api.groupThread(vm.state.value.createdId) }.group
        assertEquals("Updates for our regulars", group.description)
        assertEquals("channel", group.privacy.preset)
        assertNotNull(group.avatarUrl)
        assertEquals(setOf("Sam Staff", "Bea Lopez"), names(group.id))
    }

    /**
     * A blank name fails before any wait, so nameError is checked straight after create. With
     * groups turned off on the server, create must end with the refusal text and createdId left at
     * 0. The finally block turns groups back on for later tests.
     */
    @Test fun aBlankNameAndGroupsTurnedOffStopTheCreateWithTheCodesOwnText() {
        signIn(OWNER, password(OWNER))
        val vm = NewGroupViewModel(app)
        vm.setName("   ")
        vm.create(emptyList())
        assertEquals("Give the group a name.", vm.state.value.nameError)

        runBlocking { app.api.updateOwnerSettings(JSONObject().put("groups_enabled", false)) }
        try {
            vm.setName("Night shift")
            vm.create(emptyList())
            waitFor { !vm.state.value.creating }
            assertEquals("The owner has turned group chats off.", vm.state.value.error)
            assertEquals(0L, vm.state.value.createdId)
        } finally {
            runBlocking { app.api.updateOwnerSettings(JSONObject().put("groups_enabled", true)) }
        }
    }

    /**
     * The group starts with its creator and customer 1, whom the screen lists as already in the
     * group. Another customer is picked and added. closed flips when the add finishes, and the
     * toast reports one person added.
     */
    @Test fun adminAddsACustomerWhoIsNotYetInTheGroup() {
        signIn(STAFF, password(STAFF))
        val gid = runBlocking { app.api.createGroupChat("Adders", customerIds = listOf(1)) }.group.id
        var closed = false
        show { GroupAddMembersScreen(gid) { closed = true } }
        waitForText("Already in the group")
        waitForText("Bea Lopez")
        rule.onAllNodesWithText("Bea Lopez").onFirst().performClick()
        rule.onNodeWithText("Add").performClick()

        rule.until { closed }
        assertEquals("1 person added.", ShadowToast.getTextOfLatestToast())
        assertEquals(setOf("Sam Staff", "Ali Khan", "Bea Lopez"), names(gid))
    }

    /**
     * excluded holds current members' keys, prefixed by kind as shown: the creator s3 and customer
     * c1. roomLeft is the member cap from settings minus those two. Adding customer 1 again is
     * reported as one person skipped, and the member set is unchanged.
     */
    @Test fun theMembersAlreadyInAreExcludedAndAddingOneAgainIsReportedAsSkipped() {
        signIn(STAFF, password(STAFF))
        val gid = runBlocking { app.api.createGroupChat("Skippers", customerIds = listOf(1)) }.group.id
        val vm = GroupAddMembersViewModel(app)
        vm.start(gid)
        waitFor { !vm.state.value.loading }
        assertEquals(setOf("s3", "c1"), vm.excluded.value)
        assertEquals(app.store.settings.maxGroupMembers - 2, vm.state.value.roomLeft)

        vm.add(listOf(Participant("customer", 1, "Ali Khan", null, "", false, false, false)))
        waitFor { vm.state.value.done }
        assertEquals("1 person could not be added.", ShadowToast.getTextOfLatestToast())
        assertEquals(setOf("Sam Staff", "Ali Khan"), names(gid))
    }
}
