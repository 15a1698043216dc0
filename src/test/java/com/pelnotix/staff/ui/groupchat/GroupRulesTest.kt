/*
 * Checks the group-chat helper functions on their own, with no server involved. It covers applying
 * and diffing privacy changes, merging a refreshed group record, de-duplicating member pages, the
 * skipped-people message, choosing an error text, removal permission and the mention-tail pattern.
 * The private builders keep the fixtures consistent with the code under test. privacy derives its
 * preset and label through GroupPrivacy's own presetFor and labelFor, so a fixture built from two
 * flags can equal what groupPrivacyApply returns. member builds a MemberRef from the JSON shape
 * its parser reads. Robolectric supplies a working org.json on the JVM.
 */
package com.pelnotix.staff.ui.groupchat

import com.pelnotix.staff.data.ApiException
import com.pelnotix.staff.data.GroupCan
import com.pelnotix.staff.data.GroupInfo
import com.pelnotix.staff.data.GroupPrivacy
import com.pelnotix.staff.data.GroupViewer
import com.pelnotix.staff.data.MemberRef
import com.pelnotix.staff.data.SkippedMember
import com.pelnotix.staff.ui.groupnew.newGroupSkippedText
import com.pelnotix.staff.ui.thread.GROUP_THREAD_MENTION_TAIL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the group jobs rest on: privacy changes, merges, member pages, skipped people, error texts, removal, mentions. */
@RunWith(RobolectricTestRunner::class)
class GroupRulesTest {
    /**
     * The three positional values after sendPolicy are fixed at false, true, true in every
     * fixture. Only membersVisible and sendPolicy vary, and preset and label are derived from
     * them.
     */
    private fun privacy(membersVisible: Boolean = true, sendPolicy: String = "all") = GroupPrivacy(
        GroupPrivacy.presetFor(membersVisible, sendPolicy), membersVisible, sendPolicy, false, true, true,
        GroupPrivacy.labelFor(membersVisible, sendPolicy),
    )

    /**
     * Key and name are the same string, so a list of keys reads like a list of names. creator sets
     * is_creator, which the removal rule checks.
     */
    private fun member(key: String, creator: Boolean = false) =
        MemberRef.from(JSONObject().put("key", key).put("name", key).put("kind", "staff").put("is_creator", creator))

    /**
     * Applying the channel preset to a visible, all-send group yields exactly privacy(false,
     * "admins"). Adding membersVisible = true beside that preset keeps the explicit flag, still
     * sets admins-only sending and reports the preset as custom.
     */
    @Test fun aPresetSetsItsTwoFlagsAndAnExplicitFlagWinsOverIt() {
        val group = privacy()
        val channel = groupPrivacyApply(group, GroupPrivacyChange(preset = "channel"))
        assertEquals(privacy(false, "admins"), channel)
        val mixed = groupPrivacyApply(group, GroupPrivacyChange(preset = "channel", membersVisible = true))
        assertEquals("custom", mixed.preset)
        assertTrue(mixed.membersVisible && mixed.adminsOnly)
        // An unknown policy reads as everyone; an unknown preset changes nothing.
        assertEquals("all", groupPrivacyApply(channel, GroupPrivacyChange(sendPolicy = "owners")).sendPolicy)
        assertEquals(group, groupPrivacyApply(group, GroupPrivacyChange(preset = "secret")))
    }

    /**
     * groupPrivacyDiff returns null when nothing differs and otherwise a change holding only the
     * fields that differ. groupPrivacyNeedsReveal is true for hidden-to-shown members and false
     * the other way round.
     */
    @Test fun onlyChangedFlagsAreSentAndOnlyShowingHiddenMembersAsksFirst() {
        val hidden = privacy(membersVisible = false)
        val shown = privacy()
        assertNull(groupPrivacyDiff(shown, shown))
        assertEquals(GroupPrivacyChange(membersVisible = true), groupPrivacyDiff(hidden, shown))
        assertEquals(GroupPrivacyChange(joinApproval = true), groupPrivacyDiff(shown, shown.copy(joinApproval = true)))
        assertTrue(groupPrivacyNeedsReveal(hidden, shown))
        assertFalse(groupPrivacyNeedsReveal(shown, hidden))
    }

    /**
     * Both records have id 5, so fields the fresh copy lacks are kept from the old one: creator id
     * 3, customers 4, pending 2 and the creation time, while the name becomes New. With id 6
     * against id 5 the fresh record is returned as it is.
     */
    @Test fun aFreshCopyOfTheSameGroupKeepsWhatItLeftOutAndAnotherGroupKeepsNothing() {
        val old = GroupInfo.from(JSONObject("""{"id":5,"name":"Old","created_at":"2026-01-01T00:00:00Z",
            "created_by_id":3,"customers_count":4,"pending_requests":2}"""))
        val merged = groupInfoMerge(old, GroupInfo.from(JSONObject("""{"id":5,"name":"New"}""")))
        assertEquals("New", merged.name)
        assertEquals(3L, merged.createdById)
        assertEquals(4, merged.customersCount)
        assertEquals(2, merged.pendingRequests)
        assertEquals(old.createdAt, merged.createdAt)
        val other = GroupInfo.from(JSONObject("""{"id":6,"name":"Other"}"""))
        assertEquals(other, groupInfoMerge(old, other))
    }

    @Test fun aNextPageOfMembersAddsOnlyKeysNotYetListed() {
        // Existing order is kept and each new key is added once: a,b plus the page b,c,c gives
        // a,b,c. Duplicates inside the page itself are dropped as well.
        val page = groupInfoAppendMembers(listOf(member("a"), member("b")), listOf(member("b"), member("c"), member("c")))
        assertEquals(listOf("a", "b", "c"), page.map { it.key })
    }

    /**
     * An empty list gives null, meaning no message. One skip gives the singular count. A list with
     * a limit reason among its two skips adds that the group is full, and an empty customer key is
     * still counted.
     */
    @Test fun skippedPeopleAreCountedAndAFullGroupIsSaid() {
        assertNull(newGroupSkippedText(emptyList()))
        assertEquals("1 person could not be added.", newGroupSkippedText(listOf(SkippedMember("c1", "already_member"))))
        assertEquals("2 people could not be added: the group is full.",
            newGroupSkippedText(listOf(SkippedMember("c2", "blocked"), SkippedMember("", "limit"))))
    }

    /**
     * Status 0 maps to the fixed no-connection message whatever its text. A 403 with a specific
     * message passes through unchanged. A generic "Request failed (500)" text and a non-API
     * exception both fall back to the caller's text.
     */
    @Test fun errorsReadAsTheServersTextUnlessTheConnectionIsLostOrTheTextIsGeneric() {
        assertEquals("No connection. Check the internet and try again.", groupInfoErrorText(ApiException(0, "timeout"), "Fallback"))
        assertEquals("Only group admins can do this.", groupInfoErrorText(ApiException(403, "Only group admins can do this."), "Fallback"))
        assertEquals("Fallback", groupInfoErrorText(ApiException(500, "Request failed (500)"), "Fallback"))
        assertEquals("Fallback", groupInfoErrorText(IllegalStateException("boom"), "Fallback"))
    }

    /**
     * The viewer JSON makes key m1 a member with remove_members. Removing m2 is allowed, but not
     * the viewer's own key or a creator. With an empty can object no permission is parsed, so even
     * m2 cannot be removed.
     */
    @Test fun anAdminMayRemoveOthersButNotThemselvesOrTheCreator() {
        val admin = GroupViewer.from(JSONObject("""{"group_id":5,"is_member":true,"key":"m1","can":{"remove_members":true}}"""))
        assertTrue(groupInfoCanRemove(admin, member("m2")))
        assertFalse(groupInfoCanRemove(admin, member("m1")))
        assertFalse(groupInfoCanRemove(admin, member("m3", creator = true)))
        assertFalse(groupInfoCanRemove(admin.copy(can = GroupCan.from(JSONObject())), member("m2")))
    }

    @Test fun theMentionListOpensOnlyForAnAtBeingTypedAtTheEnd() {
        assertTrue(GROUP_THREAD_MENTION_TAIL.containsMatchIn("Thanks @Oli"))
        assertTrue(GROUP_THREAD_MENTION_TAIL.containsMatchIn("@"))
        assertFalse(GROUP_THREAD_MENTION_TAIL.containsMatchIn("Write to sam@shop"))
        assertFalse(GROUP_THREAD_MENTION_TAIL.containsMatchIn("@Olivia Owner see you"))
    }
}
