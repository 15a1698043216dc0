/*
 * Drives the join-a-business screen with Compose tests under Robolectric. In the first test, a
 * malformed code is refused on the device and a full link with a query string opens the business's
 * invite. A too-short password is then refused before any account is made, and a valid one signs
 * the new account in. The second test passes an unknown twelve-character code as the initial code
 * and checks that the view model records an error and keeps no code.
 */
package com.pelnotix.staff.ui.join

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.pelnotix.staff.StandInTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Join a business with its join link and create a staff account, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class JoinJobsTest : StandInTest() {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Matches on text as well as placeholder, so once text has been typed the field is found by
     * that text, as the second lookup with JOIN-DEMO does.
     */
    private fun field(placeholder: String) = rule.onNode(hasSetTextAction() and hasText(placeholder))
    /**
     * The password field is found by its Password semantics key rather than a placeholder; this
     * expects exactly one such field on screen.
     */
    private fun password() = rule.onNode(hasSetTextAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.Password))
    /**
     * True when at least one node contains the text as a substring.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test fun joinLinkCreatesAnAccountThatWaitsForApproval() {
        var joined = false
        show { JoinBizScreen(initialCode = null, onBack = {}, onJoined = { joined = true }, vm = JoinBizViewModel(app)) }
        // Without its dash this is eight characters, while JoinRulesTest only accepts twelve, so
        // the screen refuses it before any lookup.
        field("joinlink.example/join/…").performTextInput("JOIN-DEMO")
        rule.onNodeWithText("Continue").performClick()
        rule.onNodeWithText("That does not look like a join link", substring = true).assertExists()

        // The query string is dropped and the segment after /join/ becomes the code, as
        // JoinRulesTest shows for links; the lookup goes to the server, hence the wait below.
        field("JOIN-DEMO").performTextReplacement("https://pelnotix.example/join/JOINDEMO2024?ref=qr")
        rule.onNodeWithText("Continue").performClick()
        waitFor { shows("Join Pelnotix Demo Shop") }
        rule.onNodeWithText("Olivia Owner invited you", substring = true).assertExists()

        field("Name customers will see").performTextInput("Nadia New")
        field("name@company.com").performTextInput("nadia@example.com")
        // Five characters are below the minimum, so the form stops here and onJoined stays
        // uncalled, which the assert checks.
        password().performTextInput("short")
        rule.onNodeWithText("Create account").performClick()
        rule.onNodeWithText("Use at least 8 characters.").assertExists()
        assertTrue(!joined)

        // performTextInput appends, so the password becomes "short-but-longer", 16 characters,
        // which passes the 8-character minimum.
        password().performTextInput("-but-longer")
        rule.onNodeWithText("Create account").performClick()
        waitFor { joined }
        // Joining leaves the store both signed in and past onboarding.
        assertTrue(app.store.isLoggedIn && app.store.onboardingDone)
        // The stand-in signed the new account in, waiting for the owner's approval.
        val me = runBlocking { app.api.me() }
        // Comparing pairs checks the email and the approval flag in one assert; account!! fails
        // the test if no account came back.
        assertEquals("nadia@example.com" to true, me.user.email to me.account!!.needsApproval)
    }

    @Test fun anUnknownCodeIsRefused() {
        val vm = JoinBizViewModel(app)
        // This code has the accepted shape, so the refusal has to come from the server's lookup,
        // which starts without any click.
        show { JoinBizScreen(initialCode = "ABCDEFGH2345", onBack = {}, onJoined = {}, vm = vm) }
        waitFor { vm.codeError != null }
        rule.onNodeWithText("This join link is not valid or was turned off", substring = true).assertExists()
        // A refused code is not kept on the view model.
        assertNull(vm.code)
    }
}
