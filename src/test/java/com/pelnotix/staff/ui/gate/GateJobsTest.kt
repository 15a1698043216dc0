/*
 * Shows the approval gate to a pending user and checks that Check again calls onCheckAgain only
 * after the owner approves. The owner signs in first only to keep a token. The test then puts that
 * token on app.store to act as the owner partway through, and puts the pending user's token back.
 */
package com.pelnotix.staff.ui.gate

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pelnotix.staff.StandInTest
import com.pelnotix.staff.data.approveApplicant
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A pending staff member waits on the approval gate and moves on once the owner approves. */
@RunWith(RobolectricTestRunner::class)
class GateJobsTest : StandInTest() {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun approvalGateClearsOnceTheOwnerApproves() {
        signIn(OWNER, password(OWNER))
        val ownerToken = app.store.token
        signIn(PENDING, password(PENDING))
        var cleared = false
        val model = GateApprovalViewModel(app)
        show { GateApprovalScreen(onCheckAgain = { cleared = true }, onSignOut = {}, model = model) }
        // The screen checks by itself on resume; still pending, it stays quiet.
        waitFor { model.lastCheckedAt > 0 && !model.checking }
        rule.onNodeWithText("Check again").performClick()
        // A check that is still pending shows the waiting text instead of calling onCheckAgain.
        waitFor { rule.onAllNodesWithText("Still waiting", substring = true).fetchSemanticsNodes().isNotEmpty() }

        val pendingToken = app.store.token
        app.store.token = ownerToken
        // Approves applicant 4 with the owner's token. The pending token is restored before the
        // next check.
        runBlocking { app.api.approveApplicant(4) }
        app.store.token = pendingToken

        // Waits for any running check to end, so the tap below starts a new one.
        waitFor { !model.checking }
        rule.onNodeWithText("Check again").performClick()
        waitFor { cleared }
    }
}
