/*
 * Renders the app-update screen and the update dialog from the same `UpdateViewModel` state flow.
 * `UpdatesScreen` reads one state snapshot and derives whether a newer release exists. From that
 * it stacks status, notices, an action card, help steps, a changelog and version info in one
 * scrolling column. `UpdateDialog` shows a modal only while a release is known and the state marks
 * the dialog visible. Its confirm button starts a download, waits during it, then installs. Both
 * share the helpers below for metadata text, the animated progress bar, changelog lines and info
 * rows.
 */
package com.pelnotix.staff.ui.updates

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.pelnotix.staff.data.Release
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqDialog
import com.pelnotix.staff.ui.theme.AqHeroCard
import com.pelnotix.staff.ui.theme.AqIconTile
import com.pelnotix.staff.ui.theme.AqMotion
import com.pelnotix.staff.ui.theme.AqNotice
import com.pelnotix.staff.ui.theme.AqSectionHeader
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqTopBar
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.util.Fmt

/**
 * Route entry for the update screen; `onBack` is passed straight to the top bar, so a null value
 * leaves navigation to `AqTopBar`.
 */
@Composable
fun UpdatesScreen(model: UpdateViewModel, onBack: (() -> Unit)? = null) {
    // The context is only handed on to `UpdatesCardContent` below.
    val ctx = LocalContext.current

    // The `State` holder itself is passed to child content so that it can read newer values;
    // collection follows the lifecycle, so updates arrive only while the screen is at least
    // started.
    val st = model.state.collectAsStateWithLifecycle()
    // One snapshot is used for every decision in this composition, so notices and cards agree with
    // each other.
    val state = st.value
    val release: Release? = state.release
    val needsPerm = state.needsPermission
    val error = state.error

    // `showHelp` is a `MutableState` object that is never reassigned here; `UpdatesCardContent`
    // receives it, and its `value` decides whether the help section appears.
    var showHelp = remember { mutableStateOf(false) }
    // A release counts as available only when the state flags it newer; a known but not-newer
    // release still feeds the changelog and the "Newest version" row.
    val hasRelease: Boolean = state.newer && release != null

    Column(modifier = Modifier.fillMaxSize().background(Aq.sand)) {
        // Top bar with the back button, the screen title and the product name underneath.
        AqTopBar(
            title = "App update",
            onBack = onBack,
            subtitle = "Brindlewood Crew 3.3.9",
        )

        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(top = 6.dp, bottom = 40.dp),
        ) {
            // Hero card with the update status.
            AqHeroCard(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            ) { UpdatesHeroCardContent(hasRelease, release, st) }

            // Required-update notice
            if (hasRelease && release != null && release.requireUpdate) {
                // The repeated `release != null` check lets the compiler smart-cast `release` to
                // read `requireUpdate`, because `hasRelease` does not carry that proof.
                Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
                    AqNotice(
                        text = "This update is required to keep using the app. Install it now; your chats and settings stay as they are.",
                        danger = true,
                    )
                }
            }

            // Error notice
            if (error != null) {
                Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
                    AqNotice(text = error, danger = true)
                }
            }

            // Permission notice
            if (needsPerm) {
                Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
                    AqNotice(
                        text = "Android needs your permission to install the update. " +
                           "Allow \"Install unknown apps\" for Brindlewood Crew in the screen " +
                           "that just opened, come back here and tap Install now.",
                    )
                }
            }

            // Action card
            AqCard(verticalPadding = 18.dp) {
                // `UpdatesCardContent` builds a receiver from the model, state, context and help
                // flag, and `Content()` is called on it inside the card.
                with(UpdatesCardContent(hasRelease, release, model, st, ctx, showHelp)) { Content() }
            }

            // "If blocked" section, shown after the help was asked for, when the
            // install permission is missing, or when an available update failed
            if (showHelp.value || needsPerm || (hasRelease && state.error != null)) {
                AqSectionHeader(title = "If your phone blocks it")
                AqCard {
                    installHelpSteps()
                }
            }

            // Changelog card
            if (release != null && release.notes.isNotBlank()) {
                // With a newer release named "3.4.0" the header reads "What's new in 3.4.0";
                // without a newer release it falls back to the generic title.
                val changelogTitle = if (hasRelease) "What's new in ${release.versionName}"
                    else "What's new in this version"
                AqSectionHeader(title = changelogTitle)
                AqCard(verticalPadding = 18.dp) {
                    UpdatesChangelog(notes = release.notes)
                }
            }

            // App info card
            AqSectionHeader(title = "About this app")
            // Installed version and build are fixed strings in this file, not values read at
            // runtime.
            AqCard(verticalPadding = 6.dp) {
                UpdatesInfoRow(
                    icon = AqIcons3.settings,
                    title = "Installed version",
                    trailing = "3.3.9",
                )
                UpdatesInfoRow(
                    icon = AqIcons3.fileText,
                    title = "Build",
                    trailing = "9",
                )
                if (release != null) {
                    UpdatesInfoRow(
                        icon = AqIcons3.sparkle,
                        title = "Newest version",
                        trailing = release.versionName,
                    )
                }
            }
        }
    }
}

// ---------- Helpers (File-level) ----------

internal fun updatesMeta(r: Release): String {
    // Collects optional caption pieces, so an unknown size or date simply drops out; when both
    // drop out the result is empty and the dialog skips the caption.
    val parts = mutableListOf<String>()
    // A size of zero or less is treated as unknown.
    if (r.size > 0L) parts.add(Fmt.bytes(r.size))
    val published = Fmt.parseIso(r.publishedAt)
    // Only a positive parsed timestamp is shown, so a publish time that does not parse to a
    // positive value adds nothing.
    if (published > 0L) parts.add("Published ${Fmt.dayLabel(published)}")
    return parts.joinToString("")
}

/**
 * Thin pill-shaped bar whose filled width follows `progress` as a fraction of the full width.
 */
@Composable
internal fun UpdatesProgressBar(progress: Float, trackColor: Color, fillColor: Brush) {
    // Clamping keeps the width fraction valid, for example 1.3 becomes 1.0 and -0.2 becomes 0.0.
    val safe = progress.coerceIn(0f, 1f)
    // Each new target animates from the current width with the shared medium motion spec instead
    // of jumping.
    val animated by animateFloatAsState(
        targetValue = safe,
        animationSpec = AqMotion.medium(),
        label = "updatesProgress",
    )
    Box(
        modifier = Modifier
            .fillMaxWidth().height(8.dp)
            .clip(AqShapes.pill)
            .background(trackColor),
    ) {
        // Near-zero values draw only the track, so no sliver of fill shows before the download
        // starts.
        if (animated > 0.001f) {
            Box(modifier = Modifier.fillMaxHeight().fillMaxWidth(animated)
                .clip(AqShapes.pill)
                .background(fillColor),
            )
        }
    }
}

/**
 * Turns release notes into rows; each piece is trimmed and blank pieces are discarded before
 * rendering.
 */
@Composable
private fun UpdatesChangelog(notes: String) {
    val lines = notes.split(*charArrayOf()).map { it.trim() }.filter { it.isNotEmpty() }
    for (l in lines) {
        val isBullet = l.startsWith("-") || l.startsWith("*") || l.startsWith("")
        // Pieces that pass the bullet test get a check icon beside their marker-trimmed text, and
        // the rest render as plain text with the same spacing.
        if (isBullet) {
            val txt = l.trimStart(*charArrayOf())
            Row(modifier = Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
                Icon(AqIcons3.checkCircle, null,
                    Modifier.padding(top = 2.dp).size(17.dp),
                    tint = Aq.successText)
                Spacer(modifier = Modifier.width(10.dp))
                // `AqType.forText` picks the style from the text itself, starting from callout.
                Text(txt, color = Aq.text, style = AqType.forText(txt, AqType.callout))
            }
        } else {
            Text(l, modifier = Modifier.padding(vertical = 3.dp),
                color = Aq.text, style = AqType.forText(l, AqType.callout))
        }
    }
}

/**
 * Numbered step row: a 26 dp pill badge shows `index`, and the text fills the remaining width so
 * long steps wrap beside the badge.
 */
@Composable
internal fun UpdatesStepRow(index: Int, text: String) {
    Row(verticalAlignment = Alignment.Top) {
        Box(
            modifier = Modifier.size(26.dp).background(Aq.warningTint, AqShapes.pill),
            contentAlignment = Alignment.Center,
        ) {
            Text(index.toString(), color = Aq.warningText, style = AqType.badge)
        }
        Spacer(modifier = Modifier.width(12.dp))
        // The 2 dp top padding nudges the first text line down next to the badge.
        Text(text, modifier = Modifier.weight(1f).padding(top = 2.dp),
            color = Aq.text, style = AqType.callout)
    }
}

/**
 * Label-value row used in the "About this app" card.
 */
@Composable
private fun UpdatesInfoRow(icon: ImageVector, title: String, trailing: String) {
    // The minimum height of 52 dp keeps rows even when text is short.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AqIconTile(icon, tone = AqTone.Neutral)
        Spacer(modifier = Modifier.width(12.dp))
        // The weighted title takes all free space, pushing the single-line trailing value to the
        // end.
        Text(title, modifier = Modifier.weight(1f),
            color = Aq.text, style = AqType.rowTitle)
        Text(trailing, color = Aq.muted, style = AqType.callout,
            maxLines = 1)
    }
}

// ---------- Download dialog (File-level) ----------

@Composable
fun UpdateDialog(model: UpdateViewModel) {
    // Delegated read, so `state` is the latest value on each recomposition.
    val state by model.state.collectAsStateWithLifecycle()
    // Nothing is shown without a release, and the visibility check runs only after that.
    val release: Release = state.release ?: return
    if (!state.dialogVisible) return

    val required = release.requireUpdate
    // An install is offered only when a downloaded result exists and no download is still running.
    val readyToInstall = state.downloaded != null && !state.downloading

    val headline = if (required) "Update required" else "Update available"
    // Example: while downloading, the label reads "Downloading…" and `confirmEnabled` is false, so
    // the button cannot restart the work.
    val confirmLabel = when {
        readyToInstall -> "Install now"
        state.downloading -> "Downloading\u2026"
        else -> "Update now"
    }
    // A required update gets no "Later" button, and `onDismiss` ignores dismissal, so the dialog
    // stays until the update proceeds.
    val dismissLabel = if (required) null else "Later"

    AqDialog(
        onDismiss = { if (!required) model.dismissDialog() },
        title = headline,
        confirmLabel = confirmLabel,
        onConfirm = {
            when {
                // The branches use the state captured in this composition, and while a download
                // runs neither branch fires.
                readyToInstall -> model.installNow()
                !state.downloading -> model.startDownload()
            }
        },
        dismissLabel = dismissLabel,
        confirmEnabled = !state.downloading,
        busy = state.downloading,
    ) {
        // A height cap of 360 dp with scrolling keeps long notes from pushing the dialog buttons
        // off screen.
        Column(
            modifier = Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AqIconTile(
                    AqIcons3.download,
                    tone = if (required) AqTone.Danger else AqTone.Accent,
                    size = 40.dp,
                )
                Spacer(modifier = Modifier.width(12.dp))
                Column {
                    Text("Version ${release.versionName}",
                        color = Aq.text, style = AqType.headline,
                    )
                    val meta = updatesMeta(release)
                    if (meta.isNotEmpty()) {
                        Text(meta, color = Aq.muted, style = AqType.caption)
                    }
                }
            }
            if (release.notes.isNotBlank()) {
                Spacer(modifier = Modifier.height(12.dp))
                UpdatesChangelog(notes = release.notes)
            }
            if (required) {
                Spacer(modifier = Modifier.height(10.dp))
                AqNotice(
                    text = "You need this version to keep using the app.",
                    danger = true,
                )
            }
            if (state.downloading) {
                Spacer(modifier = Modifier.height(14.dp))
                UpdatesProgressBar(
                    progress = state.progress,
                    trackColor = Aq.surfaceSunken,
                    fillColor = Aq.bubbleOwnBrush,
                )
                Spacer(modifier = Modifier.height(6.dp))
                // The percentage is truncated, not rounded, so a progress of 0.456 shows "45%".
                val pct = (state.progress * 100).toInt()
                Text("Downloading\u2026 $pct%", color = Aq.muted, style = AqType.caption)
            }
            val dlgError = state.error
            if (dlgError != null) {
                Spacer(modifier = Modifier.height(10.dp))
                AqNotice(text = dlgError, danger = true)
            }
            // The notice appears together with any error above it, because the two checks are
            // independent.
            if (state.needsPermission) {
                Spacer(modifier = Modifier.height(10.dp))
                AqNotice(
                    text = "Android needs your permission to install the update. " +
                       "Allow \"Install unknown apps\" for Brindlewood Crew, come back " +
                       "and tap Install now.",
                )
            }
        }
    }
}
