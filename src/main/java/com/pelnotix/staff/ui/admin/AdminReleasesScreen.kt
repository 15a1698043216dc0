/*
 * Shows the owner's list of app releases, with one screen for status and owner controls.
 * AdminReleasesContent collects AdminReleasesState from AdminReleasesViewModel and sorts the
 * loaded releases newest first. It takes the first one as the latest and passes that pair to the
 * hero, SHA, install-help and all-versions cards. Row actions go back to the model: the required
 * switch calls setRequired with the release id, and delete first stores the release in local
 * dialog state, calling model.delete only after confirmation. Messages emitted on model.toasts
 * appear in a snackbar, and ids in busyIds disable that row's controls while a request runs.
 */
package com.pelnotix.staff.ui.admin

import android.content.Context
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelnotix.staff.data.OwnerRelease
import com.pelnotix.staff.data.Links
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqEmptyState
import com.pelnotix.staff.ui.theme.AqHaptics
import com.pelnotix.staff.ui.theme.AqHeroCard
import com.pelnotix.staff.ui.theme.AqIconButton
import com.pelnotix.staff.ui.theme.AqIconTile
import com.pelnotix.staff.ui.theme.AqMotion
import com.pelnotix.staff.ui.theme.AqSecondaryButton
import com.pelnotix.staff.ui.theme.AqSectionHeader
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqSnackbarHost
import com.pelnotix.staff.ui.theme.AqSwitch
import com.pelnotix.staff.ui.theme.AqTag
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqTopBar
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.util.Fmt

/**
 * Public entry point; it only forwards onBack, so the private content gets its view model from the
 * viewModel() default.
 */
@Composable
fun AdminReleasesScreen(onBack: () -> Unit) { AdminReleasesContent(onBack = onBack) }

/**
 * App releases: existing versions and install counts, the force-update flag, and deleting
 * a version. Uploading a new version happens on the website, which opens in a browser.
 */
@Composable
private fun AdminReleasesContent(onBack: () -> Unit, model: AdminReleasesViewModel = viewModel()) {
    // Kept for adminOpenUrl and the card classes, which take a Context rather than reading the
    // composition local themselves.
    val context = LocalContext.current
    // Needed only so the pull-to-refresh gesture can fire a haptic tap on this view.
    val view = LocalView.current
    val state by model.state.collectAsStateWithLifecycle()
    val list = state.list
    val snackbar = remember { SnackbarHostState() }
    // Release awaiting delete confirmation; non-null makes the confirm dialog below compose, and
    // setting it back to null removes it.
    var deleteTarget by remember { mutableStateOf<OwnerRelease?>(null) }

    // Keyed on Unit, so this collector starts once and lives as long as the screen. showSnackbar
    // suspends until the current message is dismissed, so toasts queue one after another instead
    // of replacing each other.
    LaunchedEffect(Unit) { model.toasts.collect { snackbar.showSnackbar(it) } }
    // Stays null while loading, after an error, or when the loaded list is empty; otherwise it
    // holds adminPlural of the release count.
    val subtitle = list?.takeIf { it.releases.isNotEmpty() }?.let { adminPlural(it.releases.size, "version") }

    Box(Modifier.fillMaxSize().background(Aq.sand)) {
        Column(Modifier.fillMaxSize()) {
            AqTopBar(
                title = "App releases",
                onBack = onBack,
                subtitle = subtitle,
                actions = {
                    AqIconButton(
                        AqIcons3.upload,
                        contentDescription = "Upload on the website",
                        onClick = { adminOpenUrl(context, Links.website + "/admin/releases") },
                    )
                },
            )
            // state.refreshing drives the spinner; the tap haptic fires before the model is asked
            // to refresh.
            PullToRefreshBox(
                isRefreshing = state.refreshing,
                onRefresh = { AqHaptics.tap(view); model.refresh() },
                modifier = Modifier.fillMaxSize(),
            ) {
                Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                        .padding(top = 6.dp, bottom = 28.dp).navigationBarsPadding(),
                ) {
                    // Order matters: a loaded list wins over the loading flag, so a refresh keeps
                    // showing the current data. Skeletons appear only when there is no list yet
                    // and loading is set, and the error state covers every other case.
                    when {
                        list != null -> {
                            // publishedAt is a String, so this is a plain string comparison and
                            // newest-first holds only if the timestamp format sorts
                            // chronologically. The sort is stable, so equal timestamps keep the
                            // server's order.
                            val sorted = list.releases.sortedByDescending { r -> r.release.publishedAt }
                            // Null exactly when the list has no releases, which selects the empty
                            // state below.
                            val latest = sorted.firstOrNull()
                            val staffCount = list.totalStaff
                            if (latest == null) {
                                Column(Modifier.fillMaxWidth().padding(top = 48.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                    AqIconTile(AqIcons3.download, tone = AqTone.Accent, size = 72.dp)
                                    AqEmptyState(
                                        null,
                                        "No app uploaded yet",
                                        "Upload the first staff app on the website (Admin, App releases). It shows up here.",
                                        actionLabel = "Open the website",
                                        onAction = { adminOpenUrl(context, Links.website + "/admin/releases") },
                                    )
                                }
                            } else {
                                // The hero receives the overall staff total, not a per-release
                                // figure.
                                AdminReleaseHero(latest, staffCount)
                            }
                            // The upload card shows whether or not any release exists, so the
                            // empty list still offers a way to add one.
                            AqSectionHeader("New version")
                            AqCard(verticalPadding = 16.dp) { with(AdminReleasesUploadCard(context)) { Content() } }
                            // Everything from here on refers to an existing release, so it is
                            // skipped for an empty list.
                            if (latest != null) {
                                // The file-check card is built only when the latest release
                                // carries a non-blank hash.
                                if (latest.release.sha256.isNotBlank()) {
                                    AqSectionHeader("File check")
                                    AqCard(verticalPadding = 16.dp) { with(AdminReleasesShaCard(context, latest)) { Content() } }
                                }
                                AqSectionHeader("Install help")
                                AqCard(verticalPadding = 16.dp) { InstallHelpCard(context) }
                                AqSectionHeader("All versions")
                                AqCard(verticalPadding = 16.dp) {
                                    // The delete callback only stores the release in deleteTarget;
                                    // nothing is removed until the dialog is confirmed.
                                    AllVersionsCard(sorted, staffCount, latest, state, onSetRequireUpdate = { id, on -> model.setRequired(id, on) }) { deleteTarget = it }
                                }
                                Text("Required: staff and owners must install that version before they can keep using the app.", style = AqType.caption, color = Aq.textMuted, modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp))
                            }
                        }
                        // Three placeholder cards, the first large, fill the screen while the
                        // first load runs.
                        state.loading -> { AdminCardSkeleton(height = 230.dp, large = true); AdminCardSkeleton(height = 120.dp); AdminCardSkeleton(height = 160.dp) }
                        else -> AdminErrorState("Could not load the releases", state.error, onRetry = { model.refresh() }, modifier = Modifier.padding(top = 32.dp))
                    }
                }
            }
        }
        // Composed last inside the Box, so it draws above the scrolling content, pinned to the
        // bottom and clear of the navigation bar.
        AqSnackbarHost(snackbar, modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 12.dp))
    }

    // Composed outside the Box as a separate dialog. onConfirm clears the target before calling
    // delete, so the dialog closes at once, and the captured target still supplies the id.
    deleteTarget?.let { target ->
        AdminConfirmDialog(
            title = "Delete version ${target.release.versionName}?",
            message = "The file is removed from the server. Phones that already installed it keep working.",
            confirmLabel = "Delete",
            destructive = true,
            onConfirm = { deleteTarget = null; model.delete(target.release.id) },
            onDismiss = { deleteTarget = null },
        )
    }
}

/** Hero for the latest release: what it is and how many people are already on it. */
@Composable
private fun AdminReleaseHero(item: OwnerRelease, staffCount: Int) {
    val rel = item.release
    // Share of staff on this version, clamped to 0..1. For example, 7 installs of 20 staff gives
    // 0.35. Zero staff yields 0 instead of dividing by zero, and a count above staffCount shows as
    // 100%.
    val pct = if (staffCount > 0) (item.installedCount.toFloat() / staffCount).coerceIn(0f, 1f) else 0f
    AqHeroCard(Modifier.padding(horizontal = 16.dp, vertical = 6.dp).adminEnter(0)) {
        Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Text("Latest release", style = AqType.overline, color = Aq.onHeroMuted)
                Spacer(Modifier.height(4.dp))
                Text("Version ${rel.versionName}", style = AqType.titleMedium, color = Aq.onHero, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("Build ${rel.versionCode}${adminReleaseMeta(rel.size, rel.publishedAt)}", style = AqType.callout, color = Aq.onHeroMuted, maxLines = 2)
            }
            // The tag sits beside the title column, which takes the remaining width through its
            // weight.
            if (rel.requireUpdate) { Spacer(Modifier.width(8.dp)); AdminReleaseHeroTag("Required update") }
        }
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The zero-staff wording replaces "0 of 0", while the percentage next to it still
            // shows 0%.
            Text(if (staffCount == 0) "No staff accounts yet" else "${item.installedCount} of $staffCount people on this version", style = AqType.calloutStrong, color = Aq.onHero, modifier = Modifier.weight(1f))
            // toInt truncates, so 0.999 reads as 99% and only a full share shows 100%.
            Text("${(pct * 100f).toInt()}%", style = AqType.stat, color = Aq.onHero)
        }
        Spacer(Modifier.height(8.dp))
        AdminProgressBar(pct)
        Spacer(Modifier.height(6.dp))
        Text("All businesses together", style = AqType.caption, color = Aq.onHeroMuted)
        if (rel.notes.isNotBlank()) {
            Spacer(Modifier.height(14.dp))
            // Notes are trimmed and capped at eight lines inside a bordered tile in the hero
            // colours.
            Box(Modifier.fillMaxWidth().clip(AqShapes.card).background(Aq.heroTile).border(1.dp, Aq.heroTileBorder, AqShapes.card).padding(horizontal = 14.dp, vertical = 12.dp)) {
                Column { Text("What is new", style = AqType.subhead, color = Aq.onHero); Spacer(Modifier.height(4.dp)); Text(rel.notes.trim(), style = AqType.callout, color = Aq.onHero.copy(alpha = 0.9f), maxLines = 8, overflow = TextOverflow.Ellipsis) }
            }
        }
    }
}

@Composable
private fun AdminProgressBar(progress: Float) {
    // Animates toward the clamped target whenever progress changes, so the bar slides when install
    // counts update.
    val value by animateFloatAsState(progress.coerceIn(0f, 1f), animationSpec = AqMotion.slow(), label = "adminProgress")
    Box(Modifier.fillMaxWidth().height(8.dp).clip(AqShapes.pill).background(Aq.onHero.copy(alpha = 0.18f))) {
        // The filled part is drawn only for a positive value; its width is that fraction of the
        // track.
        if (value > 0f) Box(Modifier.fillMaxWidth(value).fillMaxHeight().clip(AqShapes.pill).background(Aq.onHero))
    }
}

@Composable
private fun AdminReleaseHeroTag(label: String) {
    Box(Modifier.clip(AqShapes.pill).background(Aq.onHero.copy(alpha = 0.18f)).border(1.dp, Aq.onHero.copy(alpha = 0.26f), AqShapes.pill).padding(horizontal = 10.dp, vertical = 4.dp), contentAlignment = Alignment.Center) {
        Text(label, style = AqType.tag, color = Aq.onHero, maxLines = 1)
    }
}

// -----------------------------------------------------------------------------
// All versions card
// -----------------------------------------------------------------------------

/** One version in the timeline: its headline meta, who is on it, and the owner controls. */
@Composable
private fun AdminReleaseTimelineRow(
    item: OwnerRelease,
    staffCount: Int,
    isLatest: Boolean,
    isLast: Boolean,
    busy: Boolean,
    showDelete: Boolean,
    onSetRequireUpdate: (Boolean) -> Unit,
    onDelete: () -> Unit,
) {
    val rel = item.release
    // IntrinsicSize.Min lets the rail's fillMaxHeight match the text column's height, so the
    // connecting line reaches the bottom of a row of any length.
    Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), verticalAlignment = Alignment.Top) {
        // Timeline rail: a dot for this release, and a connecting line down to the next one.
        Column(modifier = Modifier.width(28.dp).fillMaxHeight(), horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.height(6.dp))
            // Only the latest release gets the accent brush; every older dot uses the border
            // colour.
            Box(Modifier.size(12.dp).clip(CircleShape).let { if (isLatest) it.background(Aq.bubbleOwnBrush) else it.background(Aq.border) })
            if (!isLast) {
                Spacer(Modifier.height(4.dp))
                // weight(1f) stretches the line over the rest of the rail; the last row has no
                // line, so the timeline ends on its dot.
                Box(Modifier.width(2.dp).weight(1f).background(Aq.divider))
            }
        }
        Spacer(Modifier.width(8.dp))
        // 18dp leaves room for the rail line between rows; the last row needs only 4dp.
        Column(Modifier.weight(1f).padding(bottom = if (isLast) 4.dp else 18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // fill = false lets a long name shrink and ellipsize so the tags stay visible,
                // without pushing them to the far edge.
                Text("Version ${rel.versionName}", style = AqType.rowTitleStrong, color = Aq.text, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                if (isLatest) { Spacer(Modifier.width(6.dp)); AqTag("Latest", tone = AqTone.Accent) }
                if (rel.requireUpdate) { Spacer(Modifier.width(6.dp)); AqTag("Required", tone = AqTone.Warning) }
            }
            Text("Build ${rel.versionCode}${adminReleaseMeta(rel.size, rel.publishedAt)}", style = AqType.caption, color = Aq.muted)
            Spacer(Modifier.height(2.dp))
            // Unlike the hero, this line has no zero-staff wording and reads "0 of 0" when there
            // are no staff.
            Text("${item.installedCount} of $staffCount people on this version", style = AqType.caption, color = Aq.textMuted)
            if (rel.notes.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(rel.notes.trim(), style = AqType.rowSubtitle, color = Aq.text, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Toggle the force-update flag inline.
                Text("Required update", style = AqType.callout, color = Aq.text, modifier = Modifier.weight(1f))
                // checked comes from server state, so the switch moves only once the model
                // publishes the new flag. It is disabled while this release's id is in busyIds.
                AqSwitch(checked = rel.requireUpdate, onCheckedChange = onSetRequireUpdate, enabled = !busy)
                if (showDelete) {
                    Spacer(Modifier.width(4.dp))
                    // Shares the busy flag with the switch, so a row cannot be deleted while its
                    // required flag is being changed.
                    AqIconButton(AqIcons3.trash, contentDescription = "Delete version ${rel.versionName}", onClick = onDelete, tint = Aq.dangerText, enabled = !busy)
                }
            }
        }
    }
}

/** Size and publish date, each prefixed with " · ", omitting either part if it is missing. */
private fun adminReleaseMeta(size: Long, publishedAt: String): String = buildString {
    // A size of zero or less is left out. For example, size > 0 with a date gives " · <size> ·
    // <date>", and neither part leaves the caller with just "Build 42".
    if (size > 0) append(" · ").append(Fmt.bytes(size))
    val date = adminDate(publishedAt)
    // An empty result from adminDate drops the date part along with its separator.
    if (date.isNotEmpty()) append(" · ").append(date)
}

/** Where to send staff whose phone blocks the install: the install help page. */
@Composable
private fun ColumnScope.InstallHelpCard(context: Context) {
    Row(verticalAlignment = Alignment.Top) {
        AqIconTile(AqIcons3.info, tone = AqTone.Info)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text("If a phone blocks the install", style = AqType.rowTitleStrong, color = Aq.text)
            Spacer(Modifier.height(2.dp))
            Text(
                "The install help page walks staff through \"Install unknown apps\" and Play Protect step by step.",
                style = AqType.rowSubtitle, color = Aq.muted,
            )
        }
    }
    // Spacer between the explanation row and the full-width button that opens Links.installHelp.
    Spacer(Modifier.height(12.dp))
    AqSecondaryButton(
        text = "Open install help",
        onClick = { adminOpenUrl(context, Links.installHelp) },
        icon = AqIcons3.globe,
        fullWidth = true,
    )
}

/** Every version, newest first, as a timeline with its required switch and delete button. */
@Composable
private fun ColumnScope.AllVersionsCard(
    sorted: List<OwnerRelease>,
    staffCount: Int,
    latest: OwnerRelease,
    state: AdminReleasesState,
    onSetRequireUpdate: (Long, Boolean) -> Unit,
    onDelete: (OwnerRelease) -> Unit,
) {
    // The index is used only to mark the final row, which ends the rail line and uses the smaller
    // bottom padding.
    sorted.forEachIndexed { i, item ->
        val isLatest = item.release.id == latest.release.id
        AdminReleaseTimelineRow(
            item = item,
            staffCount = staffCount,
            isLatest = isLatest,
            isLast = i == sorted.lastIndex,
            busy = item.release.id in state.busyIds,
            // The version staff are told to install stays; older ones can be removed.
            showDelete = !isLatest,
            onSetRequireUpdate = { on -> onSetRequireUpdate(item.release.id, on) },
            onDelete = { onDelete(item) },
        )
    }
}
