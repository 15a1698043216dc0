/*
 * Renders the broadcast compose screen in Jetpack Compose. Every editable value (audience, title,
 * body, photo, push flag, error, and the sending and preparing flags) lives in a
 * BroadcastComposeViewModel; the screen reads it and writes edits straight back. From that state
 * the main composable works out which audiences this caller may pick, a sentence and a short name
 * describing the chosen audience, and whether sending is allowed. Sending takes two steps: the
 * bottom button only raises a local confirm flag, and the dialog's confirm calls vm.send with a
 * lambda for what follows. The other composables draw one audience row, the chat-bubble preview
 * and a loading placeholder for chips.
 */
package com.pelnotix.staff.ui.broadcast

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.pelnotix.staff.app
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqAvatar
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqDialog
import com.pelnotix.staff.ui.theme.AqHaptics
import com.pelnotix.staff.ui.theme.AqIconTile
import com.pelnotix.staff.ui.theme.AqNotice
import com.pelnotix.staff.ui.theme.AqPrimaryButton
import com.pelnotix.staff.ui.theme.AqRadio
import com.pelnotix.staff.ui.theme.AqSecondaryButton
import com.pelnotix.staff.ui.theme.AqSectionHeader
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqShimmerBlock
import com.pelnotix.staff.ui.theme.AqSwitchRow
import com.pelnotix.staff.ui.theme.AqTextField
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqTopBar
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.theme.aqBubble
import com.pelnotix.staff.ui.theme.aqGlass
import com.pelnotix.staff.ui.theme.chatWallpaper
import java.io.File

/** The longest a broadcast message may be. */
private const val MAX_BODY = 1000

/** The longest a broadcast message title may be. */
private const val MAX_TITLE = 80

/**
 * The screen a broadcast is written on, with its audience chosen.
 *
 * Layout, in order: an audience picker, the message (title + body), an optional photo, the push
 * toggle, a chat-bubble preview of the message, and a confirm-before-send dialog.
 *
 * An owner can send to all customers, all staff, one team's customers, one team's staff, their own
 * customers, and customers with a label (offered when a [presetGroupId] is given, the label audience
 * is chosen, or labels exist). Everyone else can send to their own customers or customers with a
 * label. [presetGroupId] is handed to the model when the screen opens.
 */
@Composable
fun BroadcastComposeScreen(
    onBack: () -> Unit,
    presetGroupId: Long? = null,
    vm: BroadcastComposeViewModel = viewModel()
) {
    // The context supplies the signed-in user for the preview and is used for the toast; the view
    // is handed on for haptics and to the audience content.
    val context = LocalContext.current
    val view = LocalView.current
    // Held with remember, not in the model, so the dialog survives recomposition but closes if the
    // screen is recreated, for example on a configuration change.
    var confirm by remember { mutableStateOf(false) }
    // Keyed on presetGroupId, so the model is told once on entry and again only when the argument
    // changes; a null value is passed through as well.
    LaunchedEffect(presetGroupId) { vm.usePresetGroup(presetGroupId) }

    // Pick a photo from the gallery.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) vm.pickPhoto(uri)
    }

    // The audience options this caller can choose between.
    val audienceOptions = buildList {
        // Owners get five fixed options plus the optional label option, so they see five or six
        // rows; the else branch always yields exactly two.
        if (vm.isOwner) {
            add(
                BroadcastAudienceOption(
                    "all_customers",
                    "All customers",
                    "Every customer of every staff member",
                    AqIcons3.users
                )
            )
            add(
                BroadcastAudienceOption(
                    "staff",
                    "All staff",
                    "An announcement to your whole team",
                    AqIcons3.headset
                )
            )
            add(
                BroadcastAudienceOption(
                    "team_customers",
                    "A team's customers",
                    "The customers of the staff in one team",
                    AqIcons3.users
                )
            )
            add(
                BroadcastAudienceOption(
                    "team_staff",
                    "A team's staff",
                    "An announcement to the members of one team",
                    AqIcons3.headset
                )
            )
            add(
                BroadcastAudienceOption(
                    "my_customers",
                    "My customers",
                    "Only the customers who chat with you",
                    AqIcons3.user
                )
            )
            // The label audience: only offered when there is a label to aim at (one was preset,
            // it is already chosen, or some exist).
            if (presetGroupId != null || vm.audience == "group" || vm.groups.isNotEmpty()) {
                // Also adding the option while the audience is already "group" keeps chosenOption
                // non-null, so the top-bar subtitle does not vanish when the last label
                // disappears.
                add(
                    BroadcastAudienceOption(
                        "group",
                        "Customers with a label",
                        "Only the customers you gave one label",
                        AqIcons3.label
                    )
                )
            }
        } else {
            // Non-owners get the same "my_customers" key as owners, but with a different caption
            // and icon.
            add(
                BroadcastAudienceOption(
                    "my_customers",
                    "My customers",
                    "Everyone who chats with you",
                    AqIcons3.users
                )
            )
            add(
                BroadcastAudienceOption(
                    "group",
                    "Customers with a label",
                    "Only the customers you gave one label",
                    AqIcons3.label
                )
            )
        }
    }

    // customers is a nullable count, and each sentence below falls back to wording without a
    // number while it is null; for example, 240 with "all_customers" gives "All 240 customers get
    // this in their chat."
    val customers = vm.customers
    val selectedGroup = vm.selectedGroup
    val selectedTeam = vm.selectedTeam
    // In the "group" case a loaded label wins, then a bare groupId (for example a preset label
    // whose details are not loaded yet), then the prompt. Any other key, including "my_customers",
    // falls to else.
    val audienceLine = when (vm.audience) {
        "all_customers" ->
            customers?.let { "All $it customers get this in their chat." }
                ?: "All customers get this in their chat."
        "team_customers" ->
            selectedTeam?.let { "The ${it.customersCount} customers of team ${it.name} get this in their chat." }
                ?: "Choose a team."
        "group" ->
            selectedGroup?.let { "The ${it.customersCount} customers with the label ${it.name} get this in their chat." }
                ?: vm.groupId?.let { "The customers with this label get this in their chat." }
                ?: "Choose a label."
        "staff" -> "Your whole staff team gets this as an announcement."
        "team_staff" ->
            selectedTeam?.let { "The ${it.members.size} members of team ${it.name} get this as an announcement." }
                ?: "Choose a team."
        else ->
            customers?.let { "All your $it customers get this in their chat." }
                ?: "All your customers get this in their chat."
    }
    // Used only in the confirm dialog's sentence; a label named VIP with 12 customers gives "It
    // goes to the customers with the label VIP (12) right now."
    val audienceName = when (vm.audience) {
        "all_customers" -> customers?.let { "$it customers" } ?: "all customers"
        "team_customers" -> selectedTeam?.let { "the customers of team ${it.name}" }
            ?: "the customers of the team"
        "group" -> selectedGroup?.let { "the customers with the label ${it.name} (${it.customersCount})" }
            ?: "the customers with this label"
        "staff" -> "your staff team"
        "team_staff" -> selectedTeam?.let { "the staff of team ${it.name}" }
            ?: "the staff of the team"
        else -> customers?.let { "$it customers" } ?: "all your customers"
    }

    // The title is optional and a photo alone is not enough: only a non-blank body, no photo still
    // being prepared and the model's audienceReady enable the button. vm.sending is not checked
    // here; the button shows its loading state instead.
    val canSend = vm.body.isNotBlank() && !vm.preparing && vm.audienceReady
    // Null when vm.audience matches none of the offered keys, in which case the top bar gets no
    // subtitle.
    val chosenOption = audienceOptions.firstOrNull { it.key == vm.audience }

    // imePadding on the outer column lets the keyboard shrink the weighted scroll area while the
    // send bar stays above the keyboard.
    Column(Modifier.fillMaxSize().background(Aq.sand).imePadding()) {
        // Top-bar back does nothing while a send is running, so this button cannot leave the
        // screen in the middle of a request.
        AqTopBar(
            title = "New broadcast",
            onBack = { if (!vm.sending) onBack() },
            subtitle = chosenOption?.let { "To: ${it.label}" }
        )

        // weight(1f) gives the scrolling content all the height left after the top bar and the
        // send bar, which keeps the send bar pinned at the bottom.
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(top = 6.dp, bottom = 24.dp)
        ) {
            // ── Audience picker ──
            AqSectionHeader(title = "Who gets it")
            AqCard(verticalPadding = 8.dp) {
                // The rows, the label or team picker of the chosen audience, and the audience line.
                BroadcastAudienceContent(ArrayList(audienceOptions), vm, view, audienceLine)
            }

            // ── The message itself ──
            AqSectionHeader(title = "Message")
            AqCard(verticalPadding = 18.dp) {
                // The preview shows the trimmed title, while vm.title keeps whatever whitespace
                // was typed; MAX_TITLE is handed to the field as its maxLength.
                AqTextField(
                    value = vm.title,
                    onValueChange = { vm.title = it },
                    label = "Title (optional)",
                    placeholder = "For example: Eid offer",
                    maxLength = MAX_TITLE
                )
                Spacer(Modifier.height(14.dp))
                // The body grows from five to ten visible lines and is bounded by MAX_BODY; blank
                // text here keeps canSend false.
                AqTextField(
                    value = vm.body,
                    onValueChange = { vm.body = it },
                    label = "Message",
                    placeholder = "Write what your customers should know",
                    maxLength = MAX_BODY,
                    singleLine = false,
                    minLines = 5,
                    maxLines = 10
                )
            }

            // ── Photo ──
            AqSectionHeader(title = "Photo")
            AqCard(verticalPadding = 14.dp) {
                // Copying vm.photo into a local lets the null check smart-cast, which a property
                // read from the model would not allow.
                val photo = vm.photo
                if (photo != null) {
                    // The chosen File is shown cropped to a 16:9 frame on a sunken background, the
                    // same frame the preview bubble uses.
                    AsyncImage(
                        model = photo,
                        contentDescription = "Selected photo",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(AqShapes.field).background(Aq.surfaceSunken)
                    )
                    Spacer(Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        AqSecondaryButton(
                            "Change",
                            onClick = { pickPhoto.launch("image/*") },
                            modifier = Modifier.weight(1f),
                            icon = AqIcons3.image
                        )
                        // Buttons share the row through weight(1f), so each takes half the width
                        // minus the 10dp gap.
                        AqSecondaryButton(
                            "Remove",
                            onClick = { vm.removePhoto() },
                            modifier = Modifier.weight(1f),
                            icon = AqIcons3.trash
                        )
                    }
                } else {
                    // A bordered tap target that opens the photo picker.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(AqShapes.field)
                            .border(1.5.dp, Aq.border, AqShapes.field)
                            .clickable(
                                enabled = !vm.preparing,
                                onClickLabel = "Add a photo",
                                role = Role.Button,
                                onClick = { pickPhoto.launch("image/*") }
                            )
                            .heightIn(min = 72.dp)
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        AqIconTile(icon = AqIcons3.image, size = 44.dp)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            // The whole tap target is disabled through clickable(enabled =
                            // !vm.preparing) while a photo is prepared, and this text tells the
                            // user why.
                            Text(
                                if (vm.preparing) "Preparing the photo…" else "Add a photo",
                                color = Aq.text,
                                style = AqType.rowTitleStrong
                            )
                            Text(
                                "Optional. It is shrunk automatically before it is sent.",
                                color = Aq.muted,
                                style = AqType.rowSubtitle
                            )
                        }
                        // The plus icon has no content description because the clickable row
                        // already carries the "Add a photo" click label.
                        Icon(AqIcons3.plus, null, modifier = Modifier.size(22.dp), tint = Aq.accentText)
                    }
                }
            }

            // ── Push ──
            AqCard {
                // The subtitle follows the switch, so the user sees in words whether a phone
                // notification goes out as well.
                AqSwitchRow(
                    label = "Send push notification",
                    checked = vm.sendPush,
                    onCheckedChange = { vm.sendPush = it },
                    subtitle = if (vm.sendPush) "They also get a notification on their phone."
                    else "Only shown in the chat, no notification.",
                    icon = AqIcons3.bell
                )
            }

            // ── Preview of what customers will see ──
            if (vm.body.isNotBlank() || vm.title.isNotBlank() || vm.photo != null) {
                AqSectionHeader(title = "Preview")
                // If there is no stored user, the preview gets an empty name (shown as "Staff")
                // and seed 0; avatarUrl and seed read the store again rather than using self.
                val self = context.app.store.user
                BroadcastPreview(
                    title = vm.title.trim(),
                    body = vm.body.trim(),
                    photo = vm.photo,
                    staffName = self?.name.orEmpty(),
                    avatarUrl = context.app.store.user?.avatarUrl,
                    seed = context.app.store.user?.id ?: 0L
                )
            }

            // The error notice is the last item in the scrolling content, so on a long form it can
            // sit below the visible area.
            vm.error?.let {
                Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) { AqNotice(it, danger = true) }
            }
        }

        // ── Confirm + send ──
        Box(
            Modifier.fillMaxWidth().aqGlass(topBorder = true).navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 12.dp)
        ) {
            // This button never sends on its own: it only opens the confirm dialog, and it is
            // enabled only when canSend holds.
            AqPrimaryButton(
                text = "Review and send",
                onClick = { confirm = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = canSend,
                loading = vm.sending,
                icon = AqIcons3.send
            )
        }
    }

    // Drawn after the main column so the dialog sits on top of the whole screen.
    if (confirm) {
        // onConfirm clears the flag before calling vm.send, so the dialog closes at once while the
        // button shows vm.sending. The lambda given to vm.send holds the steps that follow a send.
        AqDialog(
            onDismiss = { confirm = false },
            title = "Send this broadcast?",
            body = "It goes to $audienceName right now." +
                (if (vm.sendPush) " They also get a push notification." else "") +
                " You cannot take it back.",
            confirmLabel = "Send now",
            onConfirm = {
                confirm = false
                vm.send {
                    // Haptic feedback, a short toast and leaving the screen happen only when the
                    // model invokes this lambda.
                    AqHaptics.confirm(view)
                    Toast.makeText(context, "Broadcast sent", Toast.LENGTH_SHORT).show()
                    onBack()
                }
            }
        )
    }
}

/** One row of the audience picker: a tone-tinted icon tile, a title + plain-language caption and a
 *  trailing radio. */
@Composable
internal fun BroadcastAudienceRow(
    label: String,
    caption: String,
    icon: ImageVector,
    selected: Boolean,
    onClick: () -> Unit
) {
    // The whole row is the click target with Role.RadioButton, so accessibility services announce
    // it as a radio option. Selection changes only its background and tile tone.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AqShapes.field)
            .background(if (selected) Aq.accentSofter else Aq.surface2)
            .clickable(onClickLabel = label, role = Role.RadioButton, onClick = onClick)
            .heightIn(min = 60.dp)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The accent tone on the tile mirrors the row background, so the selected row stands out
        // even before the radio is read.
        AqIconTile(icon = icon, tone = if (selected) AqTone.Accent else AqTone.Neutral, size = 40.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // The label is held to one ellipsized line while the caption may wrap to two, so a row
            // grows past its 60dp minimum only for captions.
            Text(
                label,
                color = Aq.text,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = AqType.rowTitleStrong
            )
            Text(
                caption,
                color = Aq.muted,
                maxLines = 2,
                style = AqType.rowSubtitle
            )
        }
        Spacer(Modifier.width(8.dp))
        // The radio is display only; taps are handled by the row's clickable.
        AqRadio(selected = selected)
    }
}

/**
 * The broadcast as a chat bubble on the chat wallpaper: the staff member's avatar next to an
 * incoming bubble with the optional photo, the title, the body and a "now" stamp. The bubble is
 * capped against the measured width (widthIn + BoxWithConstraints) so a long message wraps.
 */
@Composable
private fun BroadcastPreview(
    title: String,
    body: String,
    photo: File?,
    staffName: String,
    avatarUrl: String?,
    seed: Long
) {
    // maxWidth is measured inside both paddings, so on a 360dp-wide screen it is 360 − 32 − 24 =
    // 304dp, and the bubble cap is about 261dp.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .clip(AqShapes.card)
            .background(Aq.wallpaper)
            .chatWallpaper()
            .border(1.dp, Aq.border, AqShapes.card)
            .padding(12.dp)
    ) {
        // Cap the bubble at 86% of the width.
        val maxBubble = this.maxWidth * 0.86f
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Bottom
        ) {
            // A blank staff name is replaced with "Staff" for the avatar, and the seed is passed
            // along with it.
            AqAvatar(
                url = avatarUrl,
                name = staffName.ifBlank { "Staff" },
                seed = seed,
                size = 30.dp
            )
            Spacer(Modifier.width(4.dp))
            // widthIn only caps the column, so a short message keeps a narrow bubble while a long
            // one wraps at maxBubble.
            Column(modifier = Modifier.widthIn(max = maxBubble).aqBubble(false, true)) {
                // The photo comes first in the bubble, followed by an 8dp gap only when there is a
                // photo, so text-only bubbles start without extra space.
                photo?.let {
                    AsyncImage(
                        model = it,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(16f / 9f)
                            .clip(AqShapes.field)
                    )
                    Spacer(Modifier.height(8.dp))
                }
                // An empty title or body is skipped; because the caller trims both,
                // whitespace-only input adds no blank line to the bubble.
                if (title.isNotEmpty()) {
                    Text(
                        title,
                        color = Aq.bubbleInText,
                        style = AqType.forText(title, AqType.bodyStrong)
                    )
                }
                if (body.isNotEmpty()) {
                    Text(
                        body,
                        color = Aq.bubbleInText,
                        style = AqType.forText(body, AqType.bubble)
                    )
                }
                // The stamp is always the literal "now", aligned to the bubble's end edge below
                // the text.
                Text(
                    "now",
                    color = Aq.bubbleInTime,
                    style = AqType.meta,
                    modifier = Modifier.align(Alignment.End).padding(top = 2.dp)
                )
            }
        }
    }
}

/** A row of shimmering chip placeholders, shown while chips load. */
@Composable
internal fun BroadcastChipsSkeleton() {
    // Three chips of fixed widths (96, 120 and 80dp), each 34dp tall with 8dp gaps, stand in for
    // real chips of unknown length.
    Row(
        Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        AqShimmerBlock(modifier = Modifier.width(96.dp).height(34.dp), shape = AqShapes.chip)
        AqShimmerBlock(modifier = Modifier.width(120.dp).height(34.dp), shape = AqShapes.chip)
        AqShimmerBlock(modifier = Modifier.width(80.dp).height(34.dp), shape = AqShapes.chip)
    }
}
