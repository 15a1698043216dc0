package com.pelnotix.staff.data

import com.pelnotix.staff.App
import org.json.JSONObject
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The one-time migration of the local, device-only mutes (`Store.mutedConversations`)
 * to the server mute system.
 *
 * Each entry is sent to the server at `always`; a 404/403 aborts and leaves the
 * local set intact for a later retry; any other per-entry failure skips that one
 * entry and keeps the local set for a later retry. Once every entry is sent, the
 * local set clears and the migration is marked done so it never re-runs.
 */
object MuteSync {
    private val running = AtomicBoolean(false)

    /** Runs the migration unless it is already done or in progress. */
    suspend fun migrateLocalMutes(app: App) {
        val store = app.store
        if (store.muteMigrationDone) return
        if (!store.isLoggedIn) return
        val local = store.mutedConversations
        // An empty local set is marked done at once, without checking whether the server supports
        // mutes.
        if (local.isEmpty()) {
            store.muteMigrationDone = true
            return
        }
        // A cached settings object without a groups_enabled key means the server
        // does not support server mutes yet; keep the local set and retry later.
        if (!serverHasMutes(store)) return
        // A second concurrent call returns at once rather than waiting, so each key is sent by one
        // run only.
        if (!running.compareAndSet(false, true)) return
        try {
            // Sorted so the entries are sent in the same order on every attempt.
            var failed = false
            for (key in local.sorted()) {
                try {
                    app.api.muteConversation(key, MuteDurations.ALWAYS)
                } catch (e: CancellationException) {
                    // Rethrown so cancellation stops the loop; nothing is cleared, and finally
                    // resets the flag.
                    throw e
                } catch (e: ApiException) {
                    // Returning here still runs finally, so the flag resets and the local set
                    // stays for a retry. Other statuses skip only this entry.
                    if (e.status == 404 || e.status == 403) return  // abort; retry later
                    failed = true
                } catch (_: Exception) {
                    // Per-entry failure: skip this entry only — never wipe the whole set.
                    failed = true
                }
            }
            // Reached only when the loop completes; if any entry was skipped after an error, the
            // local set stays for a retry and the migration is not marked done.
            if (failed) return
            store.clearLocalMutes()
            store.muteMigrationDone = true
        } finally {
            running.set(false)
        }
    }

    /** True when the cached settings JSON contains the groups_enabled key. */
    private fun serverHasMutes(store: Store): Boolean {
        // Missing or unparsable settings both count as no server support, so the migration waits.
        val raw = store.settingsJson ?: return false
        return try {
            JSONObject(raw).has("groups_enabled")
        } catch (_: Exception) {
            false
        }
    }
}

/** Runs the one-time mute migration. */
suspend fun migrateLocalMutes(app: App) = MuteSync.migrateLocalMutes(app)
