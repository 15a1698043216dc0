/*
 * Drives each admin job through the admin view models and two admin screens, signed in as the
 * admin before every test. Each model call starts work that finishes later, so every step is
 * followed by a waitFor on a busy or loading flag before state is read. Helpers create businesses
 * and read them back with blocking API calls, which checks what the server kept apart from what
 * the model shows. The second class builds real screens and waits through its compose rule instead
 * of the looper.
 */
package com.pelnotix.staff.ui.admin

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.pelnotix.staff.StandInTest
import com.pelnotix.staff.data.PlatformBusiness
import com.pelnotix.staff.data.adminReleases
import com.pelnotix.staff.data.createBusiness
import com.pelnotix.staff.data.platformAnnouncements
import com.pelnotix.staff.data.platformBusiness
import com.pelnotix.staff.data.platformBusinesses
import com.pelnotix.staff.data.platformDefaults
import com.pelnotix.staff.data.setBusinessActive
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Every admin job through the admin view models, as their screens create them, on the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AdminJobsTest : StandInTest() {
    /**
     * Runs before each test, because every job here needs the admin session.
     */
    @Before fun admin() = signIn(ADMIN, password(ADMIN))

    /** Runs the paused main looper, its clock moving on so debounces fire, until [done] holds. */
    private fun waitFor(done: () -> Boolean) {
        // Each wait has a thirty-second limit; past it, check throws with "timed out", so a stuck
        // condition fails the test instead of hanging it.
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // idleFor moves Robolectric's paused main-looper clock on by 50 ms and runs what
            // became due, so delayed work such as a debounce fires; the short real sleep gives
            // work off the looper time before the condition is checked again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(10)
        }
    }

    private fun business(name: String): PlatformBusiness = runBlocking {
        app.api.createBusiness(name, "Olga Owner", name.lowercase().replace(' ', '.') + "@example.com", "owner-pass-9")
    }

    /**
     * Reads the business back from the API rather than from a view model, to see what was actually
     * saved.
     */
    private fun server(id: Long) = runBlocking { app.api.platformBusiness(id) }

    @Test fun businessesListSearchesFiltersAndPages() {
        // Twenty-one businesses is one more than the 20 rows the first page holds here, so a
        // second page must exist.
        val made = (1..21).map { business("Paging Shop $it") }
        // The first one is turned off now, so the inactive filter later has exactly one match.
        runBlocking { app.api.setBusinessActive(made[0].id, false) }
        val vm = AdminBusinessesViewModel(app)
        // The lower-case query still matches the "Paging Shop" names.
        vm.setQuery("paging shop")
        waitFor { !vm.state.value.loading }
        assertEquals(20, vm.state.value.rows.size)
        assertTrue(vm.state.value.hasMore)
        // A failed next page keeps the rows and shows the footer error; the retry asks again.
        val token = app.store.token
        // With a token the server does not accept, the next-page request fails.
        app.store.token = "expired"
        vm.loadMore()
        waitFor { !vm.state.value.loadingMore }
        // The footer error is set, and the 20 rows already shown stay.
        assertTrue(vm.state.value.moreError)
        assertEquals(20, vm.state.value.rows.size)
        app.store.token = token
        vm.loadMore()
        waitFor { !vm.state.value.loadingMore }
        // After the retry all 21 ids are present; they are compared as sets, so order does not
        // matter.
        assertEquals(made.map { it.id }.toSet(), vm.state.value.rows.map { it.id }.toSet())
        assertFalse(vm.state.value.hasMore)
        // Changing the status filter reloads the list, and only the business turned off earlier
        // remains.
        vm.setStatus("inactive")
        waitFor { !vm.state.value.loading }
        assertEquals(listOf(made[0].id), vm.state.value.rows.map { it.id })
    }

    @Test fun createBusinessRejectsShortFieldsAndATakenEmail() {
        val vm = AdminBusinessCreateViewModel(app)
        // All four fields fail a local check: a one-letter name once trimmed, a one-letter owner,
        // no @ in the email, and a short password. The errors are asserted right after submit, so
        // they are set without waiting on any request.
        vm.edit { it.copy(businessName = " a ", ownerName = "B", email = "no-at-sign", password = "short") }
        vm.submit()
        assertEquals(setOf("business_name", "owner_name", "email", "password"), vm.state.value.fieldErrors.keys)
        // These values pass the local checks, but the email belongs to an existing owner account,
        // so only the server can reject it.
        vm.edit { it.copy(businessName = "Taken Mail Co", ownerName = "Tess Owner", email = OWNER, password = "long-enough-1") }
        vm.submit()
        waitFor { !vm.state.value.busy }
        // The server's refusal is shown under the email field, and no business is recorded as
        // created.
        assertEquals("This email is already in use.", vm.state.value.fieldErrors["email"])
        assertNull(vm.state.value.created)
    }

    @Test fun editBusinessAndResetTheOwnersPassword() {
        val b = business("Edit Me Shop")
        val vm = AdminBusinessViewModel(app)
        vm.bind(b.id)
        waitFor { vm.state.value.business != null }
        // An invalid owner email is refused; the callback is empty, so the test waits on
        // dialogBusy instead.
        vm.save(b.name, "Olga Owner", "not-an-email") {}
        waitFor { !vm.state.value.dialogBusy }
        assertEquals("Enter a valid email.", vm.state.value.fieldErrors["owner_email"])
        var done = false
        // The callback runs only on success, so done becomes the signal to wait for.
        vm.save("Edited Shop", "Olga Renamed", "olga.new@example.com") { done = true }
        waitFor { done }
        val saved = server(b.id)
        // Name, owner name and owner email are all checked as the server stored them.
        assertEquals(listOf("Edited Shop", "Olga Renamed", "olga.new@example.com"), listOf(saved.name, saved.owner!!.name, saved.owner!!.email))
        vm.resetPassword("fresh-pass-77")
        waitFor { !vm.state.value.dialogBusy }
        // The new password stays in state so the dialog can show it.
        assertEquals("fresh-pass-77", vm.state.value.shownPassword)
        // Logging in with the new email and password checks that both the edit and the reset
        // reached the server.
        runBlocking { app.api.login("olga.new@example.com", "fresh-pass-77") }
    }

    @Test fun turnABusinessOffAndOn() {
        val b = business("Switch Shop")
        val vm = AdminBusinessViewModel(app)
        vm.bind(b.id)
        waitFor { vm.state.value.business != null }
        vm.setActive(false)
        waitFor { !vm.state.value.switching }
        // Both the model's copy and the server's must be off; the || form fails if either one
        // still reads active.
        assertFalse(vm.state.value.business!!.isActive || server(b.id).isActive)
        vm.setActive(true)
        waitFor { !vm.state.value.switching }
        // Both copies must be back on.
        assertTrue(vm.state.value.business!!.isActive && server(b.id).isActive)
    }

    @Test fun turnChatPrivacyOn() {
        val b = business("Private Shop")
        val vm = AdminBusinessViewModel(app)
        vm.bind(b.id)
        waitFor { vm.state.value.business != null }
        vm.setChatPrivacy(true)
        waitFor { !vm.state.value.privacyBusy }
        // Privacy must be on in the model's copy and on the server.
        assertTrue(vm.state.value.business!!.chatPrivacy && server(b.id).chatPrivacy)
    }

    @Test fun releasesMarkedRequiredDeletedAndRevertedWhenGone() {
        val vm = AdminReleasesViewModel(app)
        waitFor { vm.state.value.list != null }
        // The server starts with a single release, id 1.
        assertEquals(listOf(1L), vm.state.value.list!!.releases.map { it.release.id })
        vm.setRequired(1, true)
        waitFor { vm.state.value.busyIds.isEmpty() }
        // requireUpdate is read back from the API once no id is busy.
        assertTrue(runBlocking { app.api.adminReleases() }.releases.single().release.requireUpdate)
        // This second model loads now, so its list still holds release 1 after the first model
        // deletes it.
        val stale = AdminReleasesViewModel(app)
        waitFor { stale.state.value.list != null }
        vm.delete(1)
        waitFor { vm.state.value.busyIds.isEmpty() }
        assertTrue(vm.state.value.list!!.releases.isEmpty() && runBlocking { app.api.adminReleases() }.releases.isEmpty())
        // The release is gone on the server: the optimistic change is taken back.
        stale.setRequired(1, false)
        waitFor { stale.state.value.busyIds.isEmpty() }
        // The list still holds the single release, and its optimistic change has been taken back.
        assertTrue(stale.state.value.list!!.releases.single().release.requireUpdate)
    }

    @Test fun defaultsSaveOnlyChangedValuesInRange() {
        val vm = AdminDefaultsViewModel(app)
        waitFor { vm.state.value.draft != null }
        // A volume change of 0.001 does not count as a change.
        vm.edit { it.copy(volume = it.volume + 0.001f) }
        assertFalse(vm.hasChanges())
        // Text that is not a number goes into the changes payload as -1 rather than being left
        // out.
        vm.edit { it.copy(maxFileMb = "lots") }
        assertEquals(-1, vm.changes().getInt("max_file_mb"))
        // maxFileMb returns to its saved value, and only maxImageMb is set, to 30, outside the
        // accepted 1 to 25.
        vm.edit { it.copy(maxFileMb = vm.state.value.saved!!.maxFileMb.toString(), maxImageMb = "30") }
        // The range check runs at once and sets the field error, with no request to wait for.
        vm.save()
        assertEquals("Enter 1 to 25.", vm.state.value.fieldErrors["max_image_mb"])
        // 12 is in range and groupsEnabled is flipped, so there is now a real change.
        vm.edit { it.copy(maxImageMb = "12", groupsEnabled = !it.groupsEnabled) }
        assertTrue(vm.hasChanges())
        vm.save()
        waitFor { !vm.state.value.saving }
        val fresh = runBlocking { app.api.platformDefaults() }
        assertEquals(12, fresh.maxImageMb)
        assertEquals(vm.state.value.draft!!.groupsEnabled, fresh.groupsEnabled)
        // After the save, the saved values match the draft, so nothing is left to save.
        assertFalse(vm.hasChanges())
    }

    @Test fun announcementsCreateEditHideAndDelete() {
        val vm = AdminAnnouncementsViewModel(app)
        waitFor { vm.state.value.loaded }
        var closed = 0
        // A link with an empty label is refused before anything is sent, and the sheet is not
        // closed.
        vm.save(null, "Read the new guide", "https://example.com/guide", "", true) { closed++ }
        assertEquals("Add a short label for the link.", vm.state.value.sheetFieldErrors["link_label"])
        vm.save(null, "Read the new guide", "https://example.com/guide", "Guide", true) { closed++ }
        waitFor { closed == 1 }
        // The new announcement is expected first in the list.
        val made = vm.state.value.rows.first()
        // Reads the announcement back from the API by id; null means the server no longer has it.
        fun stored() = runBlocking { app.api.platformAnnouncements() }.firstOrNull { it.id == made.id }
        assertEquals("Guide", stored()!!.linkLabel)
        // Saving with an empty link clears it, and the server then stores the link URL as null.
        vm.save(made, "Read the updated guide", "", "", true) { closed++ }
        waitFor { closed == 2 }
        assertEquals(listOf("Read the updated guide", null), stored()!!.let { listOf(it.body, it.linkUrl) })
        // Hiding waits on busyIds, then checks the server's copy is inactive.
        vm.setActive(made.id, false)
        waitFor { vm.state.value.busyIds.isEmpty() }
        assertFalse(stored()!!.isActive)
        // After the delete, the server no longer lists it.
        vm.delete(made.id)
        waitFor { vm.state.value.busyIds.isEmpty() }
        assertNull(stored())
    }
}

/** The platform overview and creating a business, on their screens. */
@RunWith(RobolectricTestRunner::class)
class AdminScreenJobsTest : StandInTest() {
    /**
     * An empty compose rule, so each test places its own content through show.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun admin() = signIn(ADMIN, password(ADMIN))

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        // Waiting here goes through the rule's waitForIdle, which also lets the screen recompose.
        while (!done()) { check(System.currentTimeMillis() < end) { "timed out" }; rule.waitForIdle(); Thread.sleep(20) }
    }

    /**
     * True when at least one node shows the text.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test fun overviewShowsTheCountsAndNewestBusinesses() {
        val vm = AdminOverviewViewModel(app)
        // The seven AdminNav routes do nothing; only what the overview shows is checked.
        show { AdminOverviewScreen(AdminNav({}, {}, {}, {}, {}, {}, {}), {}, vm) }
        // The overview counts as loaded once the seeded demo business appears.
        waitFor { shows("Pelnotix Demo Shop") }
        val counts = vm.state.value.overview!!
        // The seed data has one admin and one staff account pending.
        assertEquals(listOf(1, 1), listOf(counts.admins, counts.staffPending))
        // Active and inactive businesses must add up to the total.
        assertEquals(counts.businessesTotal, counts.businessesActive + counts.businessesInactive)
    }

    @Test fun addBusinessCreatesItAndItsOwner() {
        var opened = 0L
        show { AdminBusinessCreateScreen(onBack = {}, onCreated = { opened = it }) }
        // The text fields in screen order: business name, owner name, owner email.
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("Screen Made Shop")
        fields[1].performTextInput("Sara Owner")
        fields[2].performTextInput("sara@example.com")
        // The password is generated, not typed; the button is scrolled into view before the tap.
        rule.onNodeWithText("Generate a strong password").performScrollTo().performClick()
        rule.onNodeWithText("Create business").performClick()
        waitFor { shows("Business created") }
        // The name search must find exactly one business, which single enforces.
        val made = runBlocking { app.api.platformBusinesses("Screen Made Shop") }.businesses.single()
        assertEquals("sara@example.com", made.owner!!.email)
        // Opening passes the new business's id to onCreated.
        rule.onNodeWithText("Open business").performClick()
        assertEquals(made.id, opened)
    }
}
