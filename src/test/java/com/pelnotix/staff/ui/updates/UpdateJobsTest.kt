/*
 * Robolectric tests that drive UpdateViewModel and Updater against the release the test server
 * publishes. A realtime release event starts a check. Dismissing the dialog stores the version
 * code, so a later automatic check stays quiet unless the release is marked required. A download
 * is hash-checked and handed to the package installer through a content URI, and a failed download
 * leaves the updates cache folder empty. Tests wait on the view model's state by polling it while
 * the main looper is advanced, and UpdateScreenJobsTest runs a check by hand through the Compose
 * Updates screen.
 */
package com.pelnotix.staff.ui.updates

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.pelnotix.staff.BuildConfig
import com.pelnotix.staff.StandInTest
import com.pelnotix.staff.data.RtEvent
import com.pelnotix.staff.data.setReleaseRequired
import com.pelnotix.staff.update.UpdateException
import com.pelnotix.staff.update.Updater
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Checking for, downloading and installing the stand-in's release (version code 10). */
@RunWith(RobolectricTestRunner::class)
class UpdateJobsTest : StandInTest() {
    /**
     * Each test starts signed in as the staff account; tests that switch accounts sign in again
     * themselves and end back where they need to be.
     */
    @Before fun staff() = signIn(STAFF, password(STAFF))

    /**
     * Polls cond every 20 ms for up to 30 seconds, failing with the given label after that. Each
     * round moves the main looper's clock on by 20 ms so work posted there runs, and sleeps the
     * real thread so work elsewhere can progress.
     */
    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!cond()) {
            if (System.currentTimeMillis() > end) fail("timed out: $what")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20)
        }
    }

    /**
     * A message.new event must not start a check (checking stays false); only release.published
     * does, and it opens the dialog for the newer release.
     */
    @Test fun publishedReleaseChecksQuietlyAndOpensTheDialogUntilDismissed() {
        val vm = UpdateViewModel(app)
        runBlocking { vm.onRealtimeEvent(RtEvent("message.new", JSONObject())) }
        assertFalse(vm.state.value.checking)
        runBlocking { vm.onRealtimeEvent(RtEvent("release.published", JSONObject())) }
        until("check") { vm.state.value.checkedOnce }
        assertTrue(vm.state.value.newer && vm.state.value.dialogVisible)
        vm.dismissDialog()
        // Dismissing records the dismissed release's version code, 10 here, in the store, and the
        // automatic check after it finishes with the dialog hidden.
        assertEquals(10, app.store.dismissedUpdateCode)
        vm.check(auto = true)
        until("second check") { !vm.state.value.checking }
        assertFalse(vm.state.value.dialogVisible)
    }

    /**
     * Marking release 1 as required needs the admin account, so the test signs in as admin, then
     * as staff for the check; the finally block signs in as admin again to clear the flag so later
     * tests see an optional release.
     */
    @Test fun requiredUpdateOpensTheDialogEvenWhenDismissedBefore() {
        signIn(ADMIN, password(ADMIN))
        runBlocking { app.api.setReleaseRequired(1, true) }
        try {
            signIn(STAFF, password(STAFF))
            // The release counts as dismissed before the check, yet because it is required
            // dismissDialog leaves the dialog visible.
            app.store.dismissedUpdateCode = 10
            val vm = UpdateViewModel(app)
            vm.check(auto = true)
            until("check") { vm.state.value.checkedOnce }
            vm.dismissDialog()
            assertTrue(vm.state.value.dialogVisible)
        } finally {
            signIn(ADMIN, password(ADMIN))
            runBlocking { app.api.setReleaseRequired(1, false) }
        }
    }

    /**
     * With the install grant on, the downloaded file's SHA-256 must equal the release's and an
     * ACTION_VIEW intent with the APK MIME type and the file provider's updates URI must start;
     * with the grant off, installNow sets needsPermission and opens the unknown-sources settings
     * for this package instead.
     */
    @Test fun downloadIsVerifiedAndHandedToTheInstaller() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val vm = UpdateViewModel(app)
        vm.check(auto = false)
        until("check") { vm.state.value.checkedOnce }
        vm.startDownload()
        until("download") { !vm.state.value.downloading && vm.state.value.downloaded != null }
        val file = vm.state.value.downloaded!!
        assertEquals(vm.state.value.release!!.sha256, sha256(file))
        // nextStartedActivity takes the oldest intent Robolectric recorded, so the install intent
        // must be the first activity started in this test.
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://com.pelnotix.staff.fileprovider/updates/${file.name}", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)

        // Without the "install unknown apps" grant the phone's settings screen opens instead.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        vm.installNow()
        assertTrue(vm.state.value.needsPermission)
        val grant = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, grant.action)
        assertEquals("package:com.pelnotix.staff", grant.data.toString())
    }

    @Test fun onlyALaterBuildCountsAndFailedDownloadsLeaveNoFile() {
        val release = runBlocking { app.api.latestRelease() }!!
        assertTrue(Updater.isNewer(release))
        // A release carrying the app's own version code is not newer, and neither is null.
        assertFalse(Updater.isNewer(release.copy(versionCode = BuildConfig.VERSION_CODE)) || Updater.isNewer(null))
        fun failure(r: com.pelnotix.staff.data.Release): String? = runBlocking {
            try { Updater.download(app, r) {}; null } catch (e: UpdateException) { e.message }
        }
        // A hash that does not match the file makes download throw with this message.
        assertEquals("The downloaded file is damaged. Try again.", failure(release.copy(sha256 = "00".repeat(32))))
        // Release id 999 is unknown to the test server, so the request fails with 404 and the code
        // appears in the message.
        assertEquals("Download failed (404).", failure(release.copy(id = 999, downloadUrl = "")))
        // Neither failed download may leave a file behind in the updates folder under cacheDir.
        assertEquals(emptyList<String>(), File(app.cacheDir, "updates").list()!!.toList())
        // The hash is compared ignoring case.
        assertTrue(runBlocking { Updater.download(app, release.copy(sha256 = release.sha256.uppercase())) {} }.exists())
    }

    /**
     * Lowercase hex, two digits per byte, the form the release's sha256 is compared with above.
     */
    private fun sha256(f: File) =
        MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }
}

/** The update check on the Updates screen: its "Check for updates" button. */
@RunWith(RobolectricTestRunner::class)
class UpdateScreenJobsTest : StandInTest() {
    /**
     * The empty rule launches no activity of its own; the screen is put up through show.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun checkByHandShowsTheNewerRelease() {
        signIn(STAFF, password(STAFF))
        val vm = UpdateViewModel(app)
        show { UpdatesScreen(vm) }
        rule.onNodeWithText("Check for updates").performScrollTo().performClick()
        val end = System.currentTimeMillis() + 30_000
        // Same polling as until, with Compose idled each round; it does not fail on timeout, so a
        // check that never finishes shows up as the assertion below failing.
        while (!vm.state.value.checkedOnce && System.currentTimeMillis() < end) { rule.waitForIdle(); Thread.sleep(20) }
        // 3.4.0 is the version name of the release the test server publishes.
        rule.onNodeWithText("Version 3.4.0 is ready").assertExists()
        // A check by hand never opens the dialog.
        assertFalse(vm.state.value.dialogVisible)
    }
}
