/*
 * Walks one team through create, edit and delete with the owner signed in. The create step uses
 * TeamsViewModel directly, and TeamEditScreen handles the rest. The id that create gives back is
 * kept in opened and used to open the editor. Each step is checked against app.api.teams(), and
 * the editor reports each finished save or delete through onBack, which the back counter records.
 */
package com.pelnotix.staff.ui.owner

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.pelnotix.staff.StandInTest
import com.pelnotix.staff.data.CustomerGroup
import com.pelnotix.staff.data.teams
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The owner's teams against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class TeamsJobsTest : StandInTest() {
    @get:Rule val rule = createEmptyComposeRule()

    /** A team is created from the list, then renamed, recoloured, given a member and deleted in its editor. */
    @Test fun teamIsCreatedEditedAndDeleted() {
        signIn(OWNER, password(OWNER))
        // Made here and handed to the screen, so create runs on the same instance the screen
        // shows.
        val list = TeamsViewModel(app)
        var opened: Long? = null
        show { TeamsScreen(onBack = {}, onOpenTeam = { opened = it }, model = list) }
        rule.shown("Front desk")
        // What the create dialog's confirm does: under Robolectric no text field in a dialog
        // window lets Compose get idle, so the dialog itself is left out.
        list.create("Billing", CustomerGroup.SWATCHES[0]) { opened = it }
        // create passes the new team's id to its callback, which stores it in opened.
        rule.shown("Billing")
        assertEquals("Billing", runBlocking { app.api.teams() }.single { it.id == opened }.name)

        var back = 0
        show { TeamEditScreen(teamId = opened, onBack = { back++ }) }
        rule.shown("Save team")
        // A padded single letter is refused with the name error, and nothing is saved.
        rule.onNodeWithText("Team name").performTextReplacement(" B ")
        rule.onNodeWithText("Save team").performClick()
        rule.shown("Enter a team name.")
        rule.onNodeWithText("Team name").performTextReplacement("Billing desk")
        // The second radio button picks SWATCHES[1], the colour the saved team is checked against.
        rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[1].performClick()
        rule.onNodeWithText("Sam Staff").performScrollTo().performClick()
        rule.onNodeWithText("Save team").performClick()
        // onBack runs when the save is done, so back reaching 1 marks the finished save.
        rule.until { back == 1 }
        val saved = runBlocking { app.api.teams() }.single { it.id == opened }
        assertEquals(Triple("Billing desk", CustomerGroup.SWATCHES[1], listOf("Sam Staff")), Triple(saved.name, saved.color, saved.members.map { it.name }))

        rule.onNodeWithText("Delete team").performScrollTo().performClick()
        // Delete asks to confirm in a dialog; a second onBack follows the deletion.
        rule.onNodeWithText("Delete").performClick()
        rule.until { back == 2 }
        assertTrue(runBlocking { app.api.teams() }.none { it.id == opened })
    }
}
