/*
 * Exercises customer labels: the list screen's create, rename and delete, the list view model
 * putting a label back when its delete fails, and a label's page with its members, broadcast and
 * chat links. Fixtures are written straight into the server's in-memory state. Every read and
 * write of that state here is inside synchronized(server.state), so it cannot interleave with the
 * server answering the app. Deletes and removals change the UI first and reach the server
 * afterwards, so the server-side checks poll with waitFor.
 */
package com.pelnotix.staff.ui.groups

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.pelnotix.staff.StandInTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Label

/** Labels: the list with create, edit and delete, and a label's page with its members. */
@RunWith(RobolectricTestRunner::class)
class LabelsJobsTest : StandInTest() {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * seen and gone poll until a node with exactly this text exists, or until none does.
     */
    private fun seen(text: String) = waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(text: String) = waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    /**
     * Matches the name exactly, case included, and gives null if no label has it.
     */
    private fun label(name: String) = synchronized(server.state) { server.state.labels.values.firstOrNull { it.name == name } }
    /**
     * The !! fails the test at once if the customer id is not seeded.
     */
    private fun labelsOf(customer: Long) = synchronized(server.state) { server.state.customers[customer]!!.labels.toSet() }

    /** A label of the seeded business, made on the stand-in for one test. */
    private fun newLabel(name: String, vararg customers: Long) = synchronized(server.state) {
        // nid() supplies a fresh id, and the label belongs to business 1 with a fixed color. Each
        // listed customer gets the new id in its label set, and the id is returned so tests can
        // address the label.
        val l = Label(server.state.nid(), 1, name, "#2F80D1")
        server.state.labels[l.id] = l
        customers.forEach { server.state.customers[it]!!.labels += l.id }
        l.id
    }

    /**
     * Opening VIP must report id 1. "vip" is refused because it clashes whatever the case. "
     * Wholesale " is stored trimmed, since label() finds it by the exact name Wholesale, and with
     * color #0E7A6D.
     */
    @Test fun labelsListCreatesEditsAndDeletesLabels() {
        signIn(STAFF, password(STAFF))
        var opened = 0L
        show { LabelsScreen(onBack = {}, onOpenLabel = { opened = it }) }
        seen("VIP")
        rule.onNodeWithText("VIP").performClick()
        assertEquals(1L, opened)

        rule.onNodeWithContentDescription("New label").performClick()
        // The server refuses a name that is taken, whatever its case; the sheet shows why.
        rule.onNode(hasSetTextAction()).performTextInput("vip")
        rule.onNodeWithText("Create label").performClick()
        seen("A label with this name exists.")
        rule.onNode(hasSetTextAction()).performTextReplacement("  Wholesale ")
        rule.onNodeWithText("Create label").performClick()
        seen("Label created")
        seen("Wholesale")
        assertEquals(listOf("Wholesale", "#0E7A6D"), label("Wholesale")!!.let { listOf(it.name, it.color) })

        // Index 1 is the second options button, which the test expects to belong to the new label
        // listed after VIP.
        rule.onAllNodesWithContentDescription("Label options")[1].performClick()
        rule.onNodeWithText("Edit").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("Wholesale buyers")
        rule.onNodeWithText("Save").performClick()
        seen("Wholesale buyers")
        waitFor { label("Wholesale buyers") != null }

        rule.onAllNodesWithContentDescription("Label options")[1].performClick()
        rule.onNodeWithText("Delete").performClick()
        seen("Delete this label?")
        rule.onNodeWithText("Delete").performClick()
        gone("Wholesale buyers")
        // The row goes at once and the delete is sent after: the stand-in is read once it has answered.
        waitFor { label("Wholesale buyers") == null }
    }

    @Test fun aDeleteTheServerRefusesBringsTheLabelBack() {
        // The label is made before sign-in, so the first load already lists it.
        val id = newLabel("Old stock")
        signIn(STAFF, password(STAFF))
        val vm = LabelsListViewModel(app)
        vm.load(false)
        waitFor { vm.state.value.groups.any { it.id == id } }
        // Someone else deleted it meanwhile: the server answers 404.
        synchronized(server.state) { server.state.labels.remove(id) }
        vm.delete(id)
        // Checked without waiting: the row leaves the list before the server has answered.
        assertTrue(vm.state.value.groups.none { it.id == id })
        waitFor { vm.state.value.groups.any { it.id == id } }
    }

    /**
     * The label starts with customer 1. Broadcast must pass the label id, and tapping the member
     * must open the conversation whose customer is 1. The add sheet marks the existing member as
     * Added; picking the other customer raises the count to 2 on screen and on the server.
     */
    @Test fun labelPageAddsAndRemovesMembersAndOffersABroadcast() {
        val id = newLabel("Regulars", 1)
        signIn(STAFF, password(STAFF))
        var opened = 0L
        var broadcastTo = 0L
        show { LabelDetailScreen(id, onBack = {}, onOpenChat = { opened = it }, onBroadcast = { broadcastTo = it }) }
        seen("Ali Khan")
        seen("1 customer")
        rule.onNodeWithText("Broadcast").performClick()
        assertEquals(id, broadcastTo)
        rule.onNodeWithText("Ali Khan").performClick()
        assertEquals(synchronized(server.state) { server.state.convs.values.first { it.customerId == 1L }.id }, opened)

        rule.onNodeWithText("Add customers").performClick()
        seen("Bea Lopez")
        rule.onNodeWithText("Added").assertExists()
        rule.onNodeWithText("Bea Lopez").performClick()
        rule.onNodeWithText("Add 1 customer").performClick()
        seen("1 customer added")
        seen("2 customers")
        assertTrue(id in labelsOf(2))
        // The member list reloads after an add: a removal made before that answer would come back with it.
        waitFor { rule.onAllNodesWithContentDescription("Remove label from Bea Lopez").fetchSemanticsNodes().isNotEmpty() }

        // Removal asks for confirmation. The row and count change on screen before the server is
        // checked.
        rule.onNodeWithContentDescription("Remove label from Ali Khan").performClick()
        rule.onNodeWithText("Remove").performClick()
        gone("Ali Khan")
        seen("1 customer")
        waitFor { id !in labelsOf(1) }
    }

    /**
     * Signed in as the owner. The rename must reach the server and then the page, and deleting
     * must call onBack with the label gone from the server.
     */
    @Test fun labelPageRenamesAndDeletesTheLabel() {
        val id = newLabel("Spring sale")
        signIn(OWNER, password(OWNER))
        var back = false
        show { LabelDetailScreen(id, onBack = { back = true }, onOpenChat = {}, onBroadcast = {}) }
        seen("No customers yet")
        rule.onNodeWithContentDescription("Edit label").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("Summer sale")
        rule.onNodeWithText("Save").performClick()
        waitFor { label("Summer sale") != null }
        seen("Summer sale")

        rule.onNodeWithContentDescription("Delete label").performClick()
        rule.onNodeWithText("Delete").performClick()
        // The screen leaves once it recomposes with the deleted state.
        waitFor { rule.waitForIdle(); back }
        assertNull(label("Summer sale"))
    }

    @Test fun aLabelThatIsGoneSaysSo() {
        signIn(STAFF, password(STAFF))
        // Id 999 is not seeded, so the page shows its not-found text.
        show { LabelDetailScreen(999, onBack = {}, onOpenChat = {}, onBroadcast = {}) }
        seen("This label does not exist any more.")
    }
}
