/*
 * Renders the staff member's customer chat link screen: an optional top bar, a pull-to-refresh
 * area whose body comes from LinkScreenBoxContent, and a snackbar host that ReviewsToastsEffect
 * feeds from the model's toasts. LinkHeroCard shows the link with copy, share and QR tiles.
 * LinkForm either shows a read-only preview or lets staff with edit rights choose between the team
 * default and their own welcome, quick buttons and away message, then passes trimmed values to
 * onSave. Both paths run the texts through linkFill before LinkChatPreview draws them, so
 * placeholders show as sample values. Form state is keyed to the LinkData instance, so a new data
 * object discards unsaved edits.
 */
package com.pelnotix.staff.ui.link

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
import com.pelnotix.staff.app
import com.pelnotix.staff.data.LinkData
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.reviews.ReviewsRefreshBox
import com.pelnotix.staff.ui.reviews.ReviewsSnackHost
import com.pelnotix.staff.ui.reviews.ReviewsToastsEffect
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqAvatar
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqGhostButton
import com.pelnotix.staff.ui.theme.AqHaptics
import com.pelnotix.staff.ui.theme.AqHeroCard
import com.pelnotix.staff.ui.theme.AqIconButton
import com.pelnotix.staff.ui.theme.AqPrimaryButton
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqSwitchRow
import com.pelnotix.staff.ui.theme.AqTextField
import com.pelnotix.staff.ui.theme.AqTopBar
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.theme.aqBubble
import com.pelnotix.staff.ui.theme.chatWallpaper
import kotlinx.coroutines.launch

@Composable
fun LinkScreen(onBack: (() -> Unit)? = null, model: LinkViewModel = viewModel()) {
    val ctx = LocalContext.current
    val view = LocalView.current
    // The State object is kept as well as the delegated value: `state` is read here only for the
    // refresh flag, while the State itself is handed to the content builder below.
    val uiState = model.state.collectAsStateWithLifecycle()
    val state by uiState
    val clipboard = LocalClipboardManager.current
    // Remembered so the same host survives recomposition; it is shared by the toast effect and the
    // snackbar host drawn at the bottom of the Box.
    val snack = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    ReviewsToastsEffect(model.toasts, snack)
    // User and business name are read from the app store on each composition and passed down to
    // the content, which uses them to build the hero card and the preview texts.
    val user = ctx.app.store.user
    val business = ctx.app.store.settings.businessName

    Box(Modifier.fillMaxSize().background(Aq.sand)) {
        Column(Modifier.fillMaxSize()) {
            // The top bar shows only when a back action is given.
            if (onBack != null) {
                AqTopBar("My chat link",
                    subtitle = "Share it and customers chat with you", onBack = onBack)
            }
            // LinkScreenBoxContent returns a composable function, which is invoked straight away
            // with this refresh box's receiver scope as `this`.
            ReviewsRefreshBox(refreshing = state.refreshing,
                onRefresh = { model.refresh() }, modifier = Modifier.fillMaxSize()) {
                // The loading, error and loaded states, the hero, availability and the form.
                LinkScreenBoxContent(onBack, model, user, business, uiState, clipboard, view, scope, ctx, snack)(this)
            }
        }
        // Declared after the Column inside the same Box, so it draws on top of the content,
        // bottom-centred and lifted clear of the navigation bar.
        ReviewsSnackHost(snack, Modifier.align(Alignment.BottomCenter).navigationBarsPadding())
    }
}

/**
 * Shows the link on the hero background with the owner's avatar and three equal-width action
 * tiles. A blank name gives the avatar the fallback "Me" and drops the name line. The URL may wrap
 * to three lines before it is ellipsised, and each tile only forwards its callback.
 */
@Composable
fun LinkHeroCard(
    url: String,
    name: String,
    avatarUrl: String?,
    seed: Long,
    online: Boolean,
    onCopy: () -> Unit,
    onShare: () -> Unit,
    onQr: () -> Unit,
) {
    AqHeroCard(modifier = Modifier.padding(16.dp, 8.dp)) {
        // Avatar + a line saying who the link belongs to.
        Row(verticalAlignment = Alignment.CenterVertically) {
            AqAvatar(avatarUrl, name.ifBlank { "Me" }, seed, 44.dp, true, online)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text("Your customer chat link", color = Aq.onHeroMuted, style = AqType.subhead)
                if (name.isNotBlank()) {
                    Text(name, color = Aq.onHero, style = AqType.headline,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        // The link itself.
        Text(url, color = Aq.onHero, style = AqType.titleSmall, maxLines = 3,
            overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(4.dp))
        Text("Customers open it and chat straight away. No sign-up needed.",
            color = Aq.onHeroMuted, style = AqType.rowSubtitle)

        Spacer(Modifier.height(16.dp))
        // Icon tiles on the hero color.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            LinkHeroAction("Copy", AqIcons3.copy, onCopy, Modifier.weight(1f))
            LinkHeroAction("Share", AqIcons3.share, onShare, Modifier.weight(1f))
            LinkHeroAction("QR code", AqIcons3.qr, onQr, Modifier.weight(1f))
        }
    }
}

/**
 * The whole tile is one clickable target with a button role and the label as click label. The icon
 * has no content description because the visible label already names the action. Clip comes first
 * so the background, border and ripple all follow the field shape, and the minimum height of 64dp
 * keeps the touch target large.
 */
@Composable
private fun LinkHeroAction(
    label: String, icon: ImageVector, onClick: () -> Unit, modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.clip(AqShapes.field).background(Aq.heroTile)
            .border(1.dp, Aq.heroTileBorder, AqShapes.field)
            .clickable(onClickLabel = label, role = Role.Button, onClick = onClick)
            .heightIn(min = 64.dp).padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(icon, contentDescription = null, tint = Aq.onHero, modifier = Modifier.size(22.dp))
        Spacer(Modifier.height(4.dp))
        Text(label, color = Aq.onHero, style = AqType.subhead, maxLines = 1)
    }
}

/**
 * Upper limits for the form: at most 6 quick buttons, 40 characters per button, and 600 characters
 * each for the welcome and away messages.
 */
private const val LINK_BUTTONS = 6
private const val LINK_BUTTON_MAX = 40
private const val LINK_TEXT_MAX = 600

/**
 * onSave receives, in order, the use-default flag, the trimmed welcome, the non-blank trimmed
 * quick buttons and the trimmed away message.
 */
@Composable
internal fun LinkForm(
    data: LinkData,
    saving: Boolean,
    staffName: String,
    business: String,
    avatarUrl: String?,
    seed: Long,
    onSave: (Boolean, String, List<String>, String) -> Unit,
) {
    // Without edit rights the messages can't be changed; the preview still
    // shows what customers get.
    if (!data.canEdit) {
        AqCard {
            Text("Your owner manages these messages for you.",
                color = Aq.muted, style = AqType.callout)
            Spacer(Modifier.height(12.dp))
            LinkChatPreview(linkFill(data.effectiveWelcome, staffName, business), data.effectiveStarters,
                linkFill(data.effectiveAway, staffName, business), staffName, avatarUrl, seed)
        }
        return
    }

    // Keyed on `data`, so each new LinkData resets every local field. A null custom welcome starts
    // the field with the message currently in effect rather than an empty box.
    var useDefault by remember(data) { mutableStateOf(data.useDefault) }
    var welcome by remember(data) { mutableStateOf(data.welcomeMessage ?: data.effectiveWelcome) }
    val starters = remember(data) {
        // Seeded with the custom starters, or with the effective ones when none are stored, so
        // editing starts from what customers see now.
        mutableStateListOf<String>().apply { addAll(data.starters ?: data.effectiveStarters) }
    }
    var away by remember(data) { mutableStateOf(data.awayMessage ?: data.effectiveAway) }

    AqCard {
        AqSwitchRow("Use the team default", useDefault, { useDefault = it },
            icon = AqIcons3.users,
            subtitle = if (useDefault) "Your link uses the messages set by the owner."
            else "Your link uses your own messages below.")

        Spacer(Modifier.height(10.dp))

        if (!useDefault) {
            AqTextField(welcome, { welcome = it }, label = "Welcome message",
                maxLength = LINK_TEXT_MAX, singleLine = false, minLines = 3, maxLines = 6)
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text("Insert", color = Aq.textMuted, style = AqType.caption)
                // Each chip appends its token to the end of the welcome text, not at the cursor,
                // and does nothing when the length check against LINK_TEXT_MAX fails.
                LinkTokenChip("{customer_name}") {
                    if (welcome.length + 16 <= LINK_TEXT_MAX) welcome += "{customer_name}"
                }
                LinkTokenChip("{staff_name}") {
                    if (welcome.length + 13 <= LINK_TEXT_MAX) welcome += "{staff_name}"
                }
                LinkTokenChip("{business}") {
                    if (welcome.length + 11 <= LINK_TEXT_MAX) welcome += "{business}"
                }
            }

            Spacer(Modifier.height(18.dp))

            Text("Quick buttons (shown before the customer writes)",
                color = Aq.muted, style = AqType.fieldLabel,
                modifier = Modifier.padding(start = 4.dp, bottom = 6.dp))
            // Rows are built by index. The `i < starters.size` guards stop a callback captured for
            // one row from writing or removing past the end if the list has shrunk since that row
            // was composed.
            for (i in starters.indices) {
                Row(Modifier.padding(bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    AqTextField(starters[i], { v -> if (i < starters.size) starters[i] = v },
                        Modifier.weight(1f), placeholder = "Button text", maxLength = LINK_BUTTON_MAX)
                    AqIconButton(AqIcons3.close, "Remove button",
                        onClick = { if (i < starters.size) starters.removeAt(i) },
                        tint = Aq.muted)
                }
            }
            // The add button disappears once six buttons exist. New entries start blank; blank
            // entries are dropped from both the preview and the save.
            if (starters.size < LINK_BUTTONS) {
                AqGhostButton("Add a button", { starters.add("") },
                    icon = AqIcons3.plus)
            }

            Spacer(Modifier.height(14.dp))

            AqTextField(away, { away = it }, label = "Away message",
                maxLength = LINK_TEXT_MAX, singleLine = false, minLines = 2, maxLines = 5)

            Spacer(Modifier.height(16.dp))
        }

        // Preview of what customers see.
        Text("Preview",
            color = Aq.muted, style = AqType.fieldLabel,
            modifier = Modifier.padding(start = 4.dp, bottom = 8.dp))
        // With the default on, the preview uses the effective texts from `data` and ignores local
        // edits. Otherwise it uses the local fields, trimming starters and dropping empty ones
        // exactly as Save does.
        LinkChatPreview(
            welcome = linkFill(if (useDefault) data.effectiveWelcome else welcome, staffName, business),
            starters = if (useDefault) data.effectiveStarters
            else starters.toList().map { it.trim() }.filter { it.isNotEmpty() },
            away = linkFill(if (useDefault) data.effectiveAway else away, staffName, business),
            staffName = staffName,
            avatarUrl = avatarUrl, seed = seed,
        )

        Spacer(Modifier.height(18.dp))

        // The local welcome, buttons and away text are sent even when the default is switched on,
        // so edits made before switching are passed along with the flag.
        AqPrimaryButton("Save", {
            onSave(useDefault, welcome.trim(),
                starters.map { it.trim() }.filter { it.isNotEmpty() }, away.trim())
        }, Modifier.fillMaxWidth(), loading = saving)
    }
}

/**
 * Gives a haptic tap before running the insert action; the chip keeps a minimum height of 32dp as
 * its touch target.
 */
@Composable
private fun LinkTokenChip(token: String, onClick: () -> Unit) {
    val view = LocalView.current
    Box(
        modifier = Modifier.heightIn(min = 32.dp).clip(AqShapes.chip).background(Aq.accentSoft)
            .clickable(onClickLabel = "Insert $token", role = Role.Button) { AqHaptics.tap(view); onClick() }
            .padding(horizontal = 10.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(token, color = Aq.accentText, style = AqType.tag, maxLines = 1)
    }
}

/**
 * Replaces the three placeholders with sample values for the preview. The customer is always a
 * fixed sample name, a blank staff name becomes "your staff", and a blank business becomes "our
 * team". For example, "Hi {customer_name}, this is {business}" with a blank business gives the
 * sample name followed by ", this is our team". Text without tokens comes back unchanged, and
 * blank stays blank.
 */
private fun linkFill(text: String, staff: String, business: String): String = text
    .replace("{customer_name}", "Ali")
    .replace("{staff_name}", staff.ifBlank { "your staff" })
    .replace("{business}", business.ifBlank { "our team" })

/**
 * Chat-like preview of the link: the staff bubble, the starter buttons and the
 * away note, styled the way a customer sees them.
 */
@Composable
private fun LinkChatPreview(
    welcome: String,
    starters: List<String>,
    away: String,
    staffName: String,
    avatarUrl: String?,
    seed: Long,
) {
    // BoxWithConstraints exposes the width left after the 12dp padding, so the bubble can be
    // capped at 84% of it. A 300dp inner width allows a 252dp bubble.
    BoxWithConstraints(
        Modifier.fillMaxWidth().clip(AqShapes.field).background(Aq.wallpaper)
            .chatWallpaper().padding(12.dp),
    ) {
        val maxBubble = maxWidth * 0.84f
        Column(Modifier.fillMaxWidth()) {
            // Welcome bubble.
            Row(verticalAlignment = Alignment.Bottom) {
                // The welcome bubble starts after the 30dp avatar and a 4dp gap.
                AqAvatar(avatarUrl, staffName.ifBlank { "Staff" }, seed, 30.dp)
                Spacer(Modifier.width(4.dp))
                Column(Modifier.widthIn(max = maxBubble).aqBubble(false, true)) {
                    // A blank welcome falls back to a generic greeting, so the bubble is never
                    // empty.
                    Text(welcome.ifBlank { "Hi, how can we help you today?" },
                        style = AqType.forText(welcome, AqType.bubble),
                        color = Aq.bubbleInText)
                }
            }
            if (starters.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                // The start padding of 34dp equals the 30dp avatar plus the 4dp gap, lining the
                // buttons up with the bubble. The row scrolls sideways when the buttons overflow,
                // and each label stays on one line.
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(start = 34.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    starters.forEach { s ->
                        Box(
                            modifier = Modifier.heightIn(min = 34.dp).clip(AqShapes.pill)
                                .background(Aq.surface)
                                .border(1.5.dp, Aq.accent, AqShapes.pill)
                                .padding(horizontal = 14.dp, vertical = 7.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(s, color = Aq.accentText, style = AqType.subhead, maxLines = 1)
                        }
                    }
                }
            }
            // The away note appears only for non-blank text. It is indented by the same 34dp and
            // cut to three lines.
            if (away.isNotBlank()) {
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.Top,
                    modifier = Modifier.padding(start = 34.dp)) {
                    Icon(AqIcons3.moon, null, tint = Aq.muted,
                        modifier = Modifier.padding(top = 2.dp).size(14.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("When you are away: $away",
                        color = Aq.muted, style = AqType.caption,
                        maxLines = 3, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}
