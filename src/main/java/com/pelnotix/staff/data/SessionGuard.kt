package com.pelnotix.staff.data

import com.pelnotix.staff.App
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * Session watchdog. When a revoke code is reported, [suspect] runs the authoritative check on
 * `GET /api/v1/me` and signs the user out **only** when the API itself confirms one of [REVOKE_CODES].
 * Network failures are retried; anything ambiguous keeps the user signed in.
 */
object SessionGuard {

    /** Server `code` values that mean the local session must end. */
    val REVOKE_CODES = setOf("token_revoked", "account_disabled", "approval_rejected", "business_disabled")

    fun reasonText(code: String?): String? = when (code) {
        "token_revoked"      -> "You were signed out. Please sign in again."
        "account_disabled"   -> "Your account was turned off by the owner."
        "approval_rejected"  -> "Your request to join was declined."
        "business_disabled"  -> "This business is turned off. Please contact the platform admin."
        else -> null
    }

    /**
     * Must equal PAUSES_MS.size + 1, or the pause lookup runs past the end of the array.
     */
    private const val ATTEMPTS = 3
    private val PAUSES_MS = longArrayOf(2_000, 5_000)       // pauses BETWEEN attempts 1→2 and 2→3
    // Dwell: a second non-overlapping check within this window is dropped.
    private const val QUIET_PERIOD_NANOS = 60_000_000_000L  // 60 s
    @Volatile private var lastFinishedNanos = 0L
    @Volatile private var finishedOnce = false

    // One check at a time.
    private val mutex = Mutex()

    /** App-wide entry point: cheap gate + verification launcher. Swallows every failure. */
    fun suspect(app: App, code: String) {
        // The returns inside this inline lambda exit suspect itself.
        runCatching {
            if (code !in REVOKE_CODES) return
            val token = app.store.token?.takeIf { it.isNotEmpty() } ?: return
            val now = System.nanoTime()
            // finishedOnce is needed because System.nanoTime has an arbitrary origin, so the
            // initial 0 stamp could otherwise drop the first check ever made.
            if (finishedOnce && now - lastFinishedNanos < QUIET_PERIOD_NANOS) return
            if (!mutex.tryLock()) return   // another check is already running; drop this one
            // Launch on the app scope.
            val job: Job = try {
                // The token is captured now, so every attempt probes the token that was active
                // when the code was reported.
                app.appScope.launch { verifyAndMaybeSignOut(app, token, code) }
            } catch (e: Throwable) {
                // Launch failed → release the lock here so it isn't held forever.
                mutex.unlock(); return
            }
            // Release the mutex + stamp the dwell window whenever the job completes —
            // including when it is cancelled.
            job.invokeOnCompletion {
                lastFinishedNanos = System.nanoTime()
                finishedOnce = true
                // Unlocking a Mutex that is not locked throws IllegalStateException. It is ignored
                // so the completion handler never fails.
                try { mutex.unlock() } catch (_: IllegalStateException) { }
            }
        }
    }

    /** Core verification + sign-out, run in a coroutine. */
    internal suspend fun verifyAndMaybeSignOut(app: App, token: String, suspected: String) {
        val confirmed = confirmRevoked(app, token) ?: return   // null → user stays signed in
        // The token is compared again after the network wait, so a sign-out or a new login during
        // the check is never overridden.
        if (app.store.token != token) return            // already signed out / re-logged-in meanwhile
        // Use the confirmed code, except that a pushed `approval_rejected` is kept over a confirmed
        // `token_revoked`.
        app.signOutConfirmed(if (suspected == "approval_rejected" && confirmed == "token_revoked") suspected else confirmed)
    }

    /** Keep/Retry/Revoked result of one /me call. */
    private sealed class GuardCheck {
        object Keep : GuardCheck()
        object Retry : GuardCheck()
        class Revoked(val code: String) : GuardCheck()
    }

    /**
     * Runs up to [ATTEMPTS] checks with [PAUSES_MS] between:
     *  • Revoked ends the run with its code.
     *  • Keep ends the run with no sign-out.
     *  • Retry (network failure, 5xx, unreadable 401 body) waits and tries again.
     * Returns the confirmed revoke code, or null (keep signed in).
     */
    private suspend fun confirmRevoked(app: App, token: String): String? {
        for (i in 0 until ATTEMPTS) {
            // The user may have been signed out or re-logged in meanwhile — nothing left to do.
            if (app.store.token != token) return null
            when (val r = checkOnce(app, token)) {
                is GuardCheck.Revoked -> return r.code
                GuardCheck.Keep -> return null
                // PAUSES_MS[i] is read only while i + 1 < ATTEMPTS, so it needs ATTEMPTS - 1
                // entries. Three Retry results wait 2 s and then 5 s, 7 s in total plus the three
                // calls.
                GuardCheck.Retry -> if (i + 1 < ATTEMPTS) delay(PAUSES_MS[i])
            }
        }
        return null   // inconclusive throughout → keep signed in
    }

    /** One /me probe. Only a confident, parseable 401 revokes; ambiguity never signs out. */
    private suspend fun checkOnce(app: App, token: String): GuardCheck = withContext(Dispatchers.IO) {
        // CancellationException extends IllegalStateException, so it must be rethrown before the
        // generic Exception catch, or cancellation would be turned into Keep.
        val res = try {
            app.api.client.newCall(
                Request.Builder()
                    .url("${app.api.root}/api/v1/me")
                    .header("Accept", "application/json")
                    .header("X-Requested-With", "fetch")
                    .header("X-AQ-Client", "30")
                    .header("Authorization", "Bearer $token")
                    .get().build()
            ).execute()
        } catch (e: kotlin.coroutines.cancellation.CancellationException) { throw e }
          catch (e: IOException) { return@withContext GuardCheck.Retry }   // network/timeout → transient
          catch (e: Exception) { return@withContext GuardCheck.Keep }      // never revoke on a client-side error
        try {
            res.use {
                // use closes the response on every branch, including the early Retry return.
                if (res.isSuccessful) GuardCheck.Keep   // token valid + account active → keep
                else if (res.code == 401) {
                    // A 401 revokes only when its body carries one of the revoke codes.
                    val body = try { res.body?.string().orEmpty() } catch (e: IOException) { return@withContext GuardCheck.Retry }
                    // A body that is not a JSON object makes JSONObject throw. That gives null,
                    // which leads to Keep.
                    val code = try {
                        if (body.isBlank()) null
                        else str(JSONObject(body), "code")?.trim()
                    } catch (e: Exception) { null }
                    // Missing, malformed or unknown code → keep the user signed in.
                    if (code != null && code in REVOKE_CODES) GuardCheck.Revoked(code) else GuardCheck.Keep
                } else if (res.code >= 500) GuardCheck.Retry
                else GuardCheck.Keep   // any other status → fail safe
            }
        } catch (e: kotlin.coroutines.cancellation.CancellationException) { throw e }
          catch (e: IOException) { GuardCheck.Retry }
          catch (e: Exception) { GuardCheck.Keep }
    }
}
