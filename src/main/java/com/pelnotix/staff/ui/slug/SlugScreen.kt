/*
 * Shows the user's public link name and lets them change it. SlugScreen collects SlugViewModel
 * state, and the text being typed comes from model.input. slugStatusOf turns the typed text, the
 * current name and the latest availability check into a SlugStatus, which the status composables
 * draw. Save only opens a confirmation dialog; the dialog's confirm button calls model.save().
 * Toasts from the model and the Copy link action both go to one SnackbarHostState, drawn over the
 * bottom of the screen.
 */
package com.pelnotix.staff.ui.slug

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelnotix.staff.getApp
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.reviews.ReviewsAppear
import com.pelnotix.staff.ui.reviews.ReviewsCardSkeleton
import com.pelnotix.staff.ui.reviews.ReviewsDivider
import com.pelnotix.staff.ui.reviews.ReviewsErrorState
import com.pelnotix.staff.ui.reviews.ReviewsSnackHost
import com.pelnotix.staff.ui.reviews.ReviewsToastsEffect
import com.pelnotix.staff.ui.reviews.reviewsDate
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqHeroCard
import com.pelnotix.staff.ui.theme.AqIconTile
import com.pelnotix.staff.ui.theme.AqNotice
import com.pelnotix.staff.ui.theme.AqDialog
import com.pelnotix.staff.ui.theme.AqHaptics
import com.pelnotix.staff.ui.theme.AqSectionHeader
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqTopBar
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.util.ShellIntents
import kotlinx.coroutines.launch

// Slug — the editor for the public link name.

@Composable
fun SlugScreen(onBack: () -> Unit, model: SlugViewModel = viewModel()) {
    val context = LocalContext.current
    val view = LocalView.current
    val state by model.state.collectAsStateWithLifecycle()
    val clipboard = LocalClipboardManager.current
    // Stays false until Save is tapped. The confirmation dialog at the end of the screen is shown
    // only while it is true, and dismissing or confirming sets it back to false.
    val confirmState = remember { mutableStateOf(false) }
    // Worked out once when the screen enters composition. It is used only to decide whether the
    // confirmation dialog mentions the cooldown, so an owner never sees that sentence.
    val isOwner = remember { context.getApp().store.user?.isOwner == true }
    val snackHostState = remember { SnackbarHostState() }
    val coroutineScope = rememberCoroutineScope()

    // Model toasts go to the same snackbar host that the Copy link button uses, so both kinds of
    // message appear in one place at the bottom.
    ReviewsToastsEffect(model.toasts, snackHostState)

    val info = state.info
    // Stays null until info has loaded, so the top bar has no subtitle while loading. After that
    // it is the prefix text followed by the slug; a slug of "bakery" gives the prefix plus
    // "bakery".
    val publicUrl = info?.let { slugPrefixText(it) + it.slug }
    Box(Modifier.fillMaxSize().background(Aq.sand)) {
    Column(Modifier.fillMaxSize()) {
        AqTopBar(
            title = "Your link name",
            onBack = onBack,
            subtitle = publicUrl,
        )

        if (info == null) {
            when {
                // The error is shown only when loading is not running. A retry that sets loading
                // again therefore brings back the skeletons instead of leaving the old error on
                // screen.
                state.error != null && !state.loading -> ReviewsErrorState(
                    title = "Could not load your link name",
                    message = state.error ?: "",
                    onRetry = { model.load() },
                )
                else -> Column(Modifier.fillMaxSize().padding(top = 6.dp)) {
                    ReviewsCardSkeleton(height = 150.dp)
                    ReviewsCardSkeleton(height = 240.dp)
                }
            }
            // Leaves only the inner Column lambda. Without info, none of the form, aliases or
            // dialog is composed, but the snack host in the outer Box still is.
            return@Column
        }

        val typed = model.input
        // Built on every recomposition from the live input, so the icon and status line follow
        // each keystroke along with any check that is running.
        val status = slugStatusOf(
            input = typed,
            current = info.slug,
            checking = state.checking,
            check = state.check,
            checkError = state.checkError,
        )
        val valid = slugIsValid(typed)
        // Every condition must hold. The checkedFor test ties the availability result to the exact
        // current text. Example: a check finds "bakery" free, then the user types "bakery2";
        // checkedFor is still "bakery", so Save stays disabled until a check for "bakery2" comes
        // back available.
        val canSave = info.canChange && !state.saving && !state.checking &&
            typed != info.slug && valid &&
            state.check?.available == true && state.checkedFor == typed

        Column(
            Modifier.fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(top = 6.dp, bottom = 40.dp),
        ) {
            ReviewsAppear(0) {
                AqHeroCard(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
                    SlugHeroButton(
                        "Copy link",
                        AqIcons3.copy,
                        {
                            // info is non-null here, so publicUrl is too; the empty-string
                            // fallback only satisfies the type.
                            clipboard.setText(AnnotatedString(publicUrl ?: ""))
                            AqHaptics.tap(view)
                            coroutineScope.launch {
                                snackHostState.showSnackbar(
                                    message = "Link copied",
                                    duration = SnackbarDuration.Short,
                                )
                            }
                        },
                        Modifier.weight(1f),
                    )
                    SlugHeroButton(
                        "Preview",
                        AqIcons3.open,
                        {
                            // Opens the URL the server gave in info.url, not the publicUrl string
                            // built locally for the subtitle and clipboard.
                            ShellIntents.openUrl(context, info.url)
                            AqHaptics.tap(view)
                        },
                        Modifier.weight(1f),
                    )
                }
            }

            // Confirmation shown after a successful save.
            state.savedMessage?.let {
                Box(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
                    AqNotice(it, success = true)
                }
            }

            AqSectionHeader("Change your link name")

            if (!info.canChange) {
                // A reason from the server takes priority. If it is missing or blank, the text
                // falls back to the next-change date. reviewsDate returning an empty string means
                // there is no date, which gives the generic sentence.
                val reason = info.reason.orEmpty()
                val nextDate = reviewsDate(info.nextChangeAt)
                val text = reason.ifBlank {
                    if (nextDate.isNotEmpty())
                        "You can change your link name again on $nextDate."
                    else
                        "You cannot change your link name right now."
                }
                Box(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                    AqNotice(text)
                }
            }

            // The form card fades in as the screen appears.
            ReviewsAppear(delay = 1) {
                AqCard(horizontalPadding = 18.dp, verticalPadding = 18.dp) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Every edit goes to model.onInput, and the field shows model.input. It is
                        // disabled while a save runs or when the name cannot be changed, so
                        // nothing can be typed during a save.
                        OutlinedTextField(
                            value = typed,
                            onValueChange = { model.onInput(it) },
                            modifier = Modifier.weight(1f),
                            enabled = info.canChange && !state.saving,
                            singleLine = true,
                            prefix = { Text(slugPrefixText(info), style = AqType.rowSubtitle, color = Aq.muted) },
                        )
                        // The status icon sits in a fixed 40dp box beside the field, so the field
                        // width does not jump when the icon appears or changes.
                        SlugStatusIcon(status)
                    }
                    SlugStatusLine(status)
                    // Shows why the last save failed.
                    state.saveError?.let {
                        Spacer(Modifier.height(12.dp))
                        AqNotice(it, danger = true)
                    }
                    Spacer(Modifier.height(12.dp))
                    // Tapping Save never saves directly. It only raises confirmState, so every
                    // change passes through the dialog below.
                    Button(
                        onClick = { confirmState.value = true },
                        enabled = canSave,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // The label switches to "Saving…" from state.saving. canSave already
                        // disables the button during that time.
                        Text(if (state.saving) "Saving…" else "Save", style = AqType.button)
                    }
                }
            }

            if (info.aliases.isNotEmpty()) {
                AqSectionHeader("Old links that still work")
                AqCard(horizontalPadding = 6.dp, verticalPadding = 6.dp) {
                    val prefix = slugPrefixText(info)
                    // Each alias row shows the same prefix as the live link, so old links read the
                    // same way as the current one.
                    info.aliases.forEachIndexed { i, alias ->
                        Row(
                            Modifier.fillMaxWidth()
                                .heightIn(min = 56.dp).padding(horizontal = 10.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            AqIconTile(AqIcons3.history, tone = AqTone.Neutral)
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                Text(
                                    "$prefix${alias.slug}",
                                    style = AqType.rowTitle,
                                    color = Aq.text,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                val expires = reviewsDate(alias.expiresAt)
                                // reviewsDate returning empty means there is no expiry to show, so
                                // the subtitle line is left out and the row shows only the link.
                                if (expires.isNotEmpty()) {
                                    Text(
                                        "Works until $expires",
                                        style = AqType.rowSubtitle,
                                        color = Aq.muted,
                                    )
                                }
                            }
                        }
                        // Dividers go between rows only. With three aliases, a divider follows
                        // index 0 and index 1 but not index 2.
                        if (i < info.aliases.size - 1) ReviewsDivider(56.dp)
                    }
                }
            }
        }

        // ── Confirm before a change goes live ───────────────────────────
        if (confirmState.value) {
            val prefix = slugPrefixText(info)
            // Added only for non-owners with a positive cooldown. A cooldownDays of 30 appends a
            // sentence naming 30 days; zero or a negative value adds nothing.
            val cooldownLine = if (!isOwner && info.cooldownDays > 0) " After this you can change it again after ${info.cooldownDays} days." else ""
            // The body quotes typed, the same value canSave checked, so the dialog names the exact
            // text that model.save() receives.
            AqDialog(
                onDismiss = { confirmState.value = false },
                title = "Change your link name?",
                body = "Your link will become $prefix$typed. " +
                    "Your old link keeps working for 90 days, " +
                    "so customers who saved it can still reach you.$cooldownLine",
                confirmLabel = "Change it",
                onConfirm = {
                    confirmState.value = false
                    model.save()
                },
            )
        }
    }
        // Placed in the outer Box after the Column, so it draws over the content at the bottom,
        // lifted above the navigation bar.
        ReviewsSnackHost(snackHostState, Modifier.align(Alignment.BottomCenter).navigationBarsPadding())
    }
}

// An action button on the hero card: icon and label on the hero tile.
@Composable
internal fun SlugHeroButton(
    label: String,
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The whole row is the touch target, at least 48dp tall, with the button role and the label as
    // its click label for accessibility services.
    Row(
        modifier.heightIn(min = 48.dp)
            .clip(AqShapes.button)
            .background(Aq.heroTile)
            .border(1.dp, Aq.heroTileBorder, AqShapes.button)
            .clickable(
                onClickLabel = label,
                role = Role.Button,
                onClick = onClick,
            ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the label text next to it already names the
        // action.
        Icon(icon, null, Modifier.size(19.dp), Aq.onHero)
        Spacer(Modifier.width(8.dp))
        Text(label, style = AqType.button, color = Aq.onHero)
    }
}

// What the availability check shows: a spinner while busy, then available (1) or taken (2).
@Composable
internal fun SlugStatusIcon(status: SlugStatus) {
    Box(Modifier.size(40.dp), contentAlignment = Alignment.Center) {
        // The busy check comes first, so a running check shows the spinner even if an earlier kind
        // is still set. A kind other than 1 or 2 leaves the box empty.
        when {
            status.busy -> CircularProgressIndicator(
                color = Aq.accent, strokeWidth = 2.dp, modifier = Modifier.size(18.dp),
            )
            status.kind == 1 ->
                Icon(AqIcons3.checkCircle, "Available", Modifier.size(20.dp), Aq.successText)
            status.kind == 2 ->
                Icon(AqIcons3.alert, "Not available", Modifier.size(20.dp), Aq.dangerText)
        }
    }
}

// The status text itself, with its own spinner while the check runs.
@Composable
internal fun SlugStatusLine(status: SlugStatus) {
    // Only kind 1 is green. Kind 2 and the other kinds share the muted colour here, unlike the
    // icon, which shows taken in the danger colour.
    val color = if (status.kind == 1) Aq.successText else Aq.muted
    Row(Modifier.padding(start = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // A spinner takes priority over the tick, and the text is shown in every case.
        if (status.busy) {
            CircularProgressIndicator(color = Aq.accent, strokeWidth = 2.dp, modifier = Modifier.size(14.dp))
            Spacer(Modifier.width(8.dp))
        } else if (status.kind == 1) {
            Icon(AqIcons3.checkCircle, null, Modifier.size(16.dp), color)
            Spacer(Modifier.width(6.dp))
        }
        Text(status.text, style = AqType.subhead, color = color)
    }
}

// The status words alone, for the field's success slot: green once the name is available.
@Composable
internal fun SlugStatusLabel(status: SlugStatus) {
    // The same text and colour rule as SlugStatusLine, but without any spinner or icon.
    Text(status.text, style = AqType.subhead, color = if (status.kind == 1) Aq.successText else Aq.muted)
}

// One rule of the link-name shape — ticks green once the typed value meets it.
@Composable
internal fun SlugRule(text: String, met: Boolean) {
    Row(
        Modifier.fillMaxWidth().padding(start = 4.dp, top = 3.dp, bottom = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A met rule shows a described tick. An unmet one shows a 6dp dot centred in a 17dp box,
        // so the text lines up either way.
        if (met) {
            Icon(AqIcons3.checkCircle, "Done", Modifier.size(17.dp), Aq.successText)
        } else {
            Box(Modifier.size(17.dp), contentAlignment = Alignment.Center) {
                Box(Modifier.size(6.dp).clip(AqShapes.pill).background(Aq.textMuted))
            }
        }
        Spacer(Modifier.width(10.dp))
        // The text brightens to the normal text colour once the rule is met and stays muted until
        // then.
        Text(text, style = AqType.rowSubtitle, color = if (met) Aq.text else Aq.muted)
    }
}
