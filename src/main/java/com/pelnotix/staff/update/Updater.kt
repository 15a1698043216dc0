/*
 * Fetches the newest release from the API, downloads its APK into the cache updates folder, and
 * opens the system installer on it. checkNewer filters the API result through isNewer; download
 * takes that release, streams the body to a file while reporting progress and hashing it, and
 * returns the file that install expects. download runs on the IO dispatcher and turns network,
 * HTTP and hash failures into UpdateException, deleting any partial file. install reports by its
 * Boolean whether the installer was actually launched.
 */
package com.pelnotix.staff.update

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import com.pelnotix.staff.BuildConfig
import com.pelnotix.staff.app
import com.pelnotix.staff.data.Release
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Discovers, downloads and installs app updates.
 *
 *  Check    → the API's latest release.
 *  Download → the authenticated download stream, written to cache, with a
 *             live progress callback.
 *  Install  → hand the APK to the platform installer via [FileProvider].
 */
object Updater {

    /** True when the hosted release has a versionCode greater than this build's. */
    fun isNewer(release: Release?): Boolean =
        release != null && release.versionCode > BuildConfig.VERSION_CODE

    /** Fetch the latest release from the API, or null when already current / none published. */
    suspend fun checkNewer(ctx: Context): Release? {
        val release = ctx.app.api.latestRelease()
        // A release that isNewer rejects, including a null one, becomes null here, so callers
        // cannot tell nothing published from already current.
        return if (isNewer(release)) release else null
    }

    /**
     * Download [release] to the app's cache and return the local APK file.
     * [onProgress] receives values in [0, 1]. Throws [UpdateException] on failure.
     */
    suspend fun download(
        ctx: Context,
        release: Release,
        onProgress: (Float) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        val app = ctx.app
        // mkdirs runs on every call so the folder exists on first use; emptying it next means at
        // most one APK is kept, even a leftover file for the same versionCode.
        val dir = File(ctx.cacheDir, "updates").apply { mkdirs() }
        // Clear any previously downloaded files so only the current update is kept.
        dir.listFiles()?.forEach { it.delete() }
        val file = File(dir, "pelnotix-staff-${release.versionCode}.apk")

        val req = Request.Builder()
            .url(app.api.downloadUrl(release))
            .header("Authorization", "Bearer ${app.store.token ?: ""}")
            .header("X-Requested-With", "fetch")
            .build()

        // newBuilder derives a separate client sharing the API client's connection pool and
        // settings; only its read timeout becomes 60 seconds, and the shared client keeps its own.
        val client = app.api.client.newBuilder()
            .readTimeout(60, TimeUnit.SECONDS)
            .build()

        // Only I/O failures from execute are mapped here; after that, use closes the response on
        // every path, including the throws inside it.
        val response = try {
            client.newCall(req).execute()
        } catch (e: IOException) {
            throw UpdateException("Download failed. Check your internet and try again.")
        }

        response.use { res ->
            if (!res.isSuccessful) throw UpdateException("Download failed (${res.code}).")
            val body = res.body ?: throw UpdateException("Download failed (empty response).")
            // contentLength is -1 when the server omits the length, so release.size is used
            // instead; if both are zero or less, no intermediate progress is sent and the caller
            // only sees the final 1f.
            val total = if (body.contentLength() > 0) body.contentLength() else release.size
            val digest = MessageDigest.getInstance("SHA-256")
            try {
                body.byteStream().use { input ->
                    file.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024)
                        var read: Int
                        var done = 0L
                        // read returns -1 only at end of stream; each chunk is written, hashed and
                        // counted together, so the hash covers exactly the bytes on disk. With
                        // total 1,000,000, the first full 64 KiB chunk reports 65,536 / 1,000,000
                        // ≈ 0.066, and coerceIn caps the value at 1 if more bytes arrive than
                        // expected.
                        while (input.read(buf).also { read = it } >= 0) {
                            out.write(buf, 0, read)
                            digest.update(buf, 0, read)
                            done += read
                            if (total > 0) onProgress((done.toFloat() / total).coerceIn(0f, 1f))
                        }
                    }
                }
            } catch (e: IOException) {
                // The partial file is removed so no truncated APK stays in the folder.
                file.delete()
                throw UpdateException("Download interrupted. Try again.")
            }
            // Verify against the release's SHA-256 when one is provided.
            val sha = digest.digest().joinToString("") { "%02x".format(it) }
            // The digest is lowercase hex, two digits per byte, and is compared ignoring case, so
            // an uppercase hash from the API still matches.
            if (release.sha256.isNotBlank() && !sha.equals(release.sha256, ignoreCase = true)) {
                file.delete()
                throw UpdateException("The downloaded file is damaged. Try again.")
            }
        }
        // Sent after the loop so progress ends at exactly 1 even when no total was known.
        onProgress(1f)
        file
    }

    /**
     * Hand a downloaded APK to the system installer.
     * Returns true when the install intent was launched; false when the user still has to
     * allow "install unknown apps" for this app first (prompts them to grant it).
     */
    fun install(ctx: Context, apk: File): Boolean {
        val pm = ctx.packageManager
        // When this is false, the user is sent to this package's unknown-sources settings screen
        // instead, and the caller must call install again after the grant.
        if (!pm.canRequestPackageInstalls()) {
            val grant = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${ctx.packageName}"))
            // NEW_TASK lets startActivity work from a non-Activity context such as the
            // application; a missing settings screen is ignored and still yields false.
            grant.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try { ctx.startActivity(grant) } catch (_: ActivityNotFoundException) {}
            return false
        }
        // getUriForFile needs a FileProvider declared under this authority whose paths cover the
        // cache updates folder; otherwise it throws IllegalArgumentException instead of returning
        // false.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", apk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI without direct access to this
            // app's cache.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            ctx.startActivity(intent); true
        } catch (_: ActivityNotFoundException) {
            false
        }
    }
}
