package com.pelnotix.staff.ui.owner

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.pelnotix.staff.StandInTest
import com.pelnotix.staff.data.createGroupChat
import com.pelnotix.staff.data.deleteGroupChat
import com.pelnotix.staff.ui.main.ChatNav
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The owner's oversight of group chats against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class OwnerGroupsJobsTest : StandInTest() {
    @get:Rule val rule = createEmptyComposeRule()

    private val nav = ChatNav({}, { _, _ -> }, { _, _ -> }, {}, {}, {}, {}, {}, {}, { _, _ -> }, { _, _ -> }, {}, {}, {}, {}, {})

    /** A second page, a search, a group's history and the deleted tab. */
    @Test fun groupChatsAreOverseen() {
        signIn(OWNER, password(OWNER))
        runBlocking {
            // 21 newer groups push the seeded one to the second page; the last is deleted.
            val ids = (1..21).map { app.api.createGroupChat("Crew $it").group.id }
            app.api.deleteGroupChat(ids.last())
        }
        show { OwnerGroupsScreen(nav) }
        rule.shown("Active · 21")
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Show more"))
        rule.onNodeWithText("Show more").performClick()
        rule.until { runCatching { rule.onNode(hasScrollAction()).performScrollToNode(hasText("Launch crew")) }.isSuccess }

        rule.onNode(hasSetTextAction()).performTextInput("launch")
        // Scrolled to the end, Crew 20 is off screen before the search lands: no "Crew …" row is left once it has.
        rule.until { rule.onAllNodes(hasText("Crew ", substring = true)).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Launch crew").performClick()
        rule.shown("Welcome to the launch crew!")
        rule.shown("New samples ship next week.")
    }

    /** The deleted tab lists the groups that were deleted. */
    @Test fun deletedGroupsHaveTheirTab() {
        signIn(OWNER, password(OWNER))
        runBlocking { app.api.deleteGroupChat(app.api.createGroupChat("Old crew").group.id) }
        show { OwnerGroupsScreen(nav) }
        rule.onNodeWithText("Deleted", substring = true).performClick()
        rule.shown("Old crew")
        rule.until { rule.onAllNodes(hasText("Launch crew")).fetchSemanticsNodes().isEmpty() }
    }
}
