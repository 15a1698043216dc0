/*
 * Builds the cards of the group info screen as stateless composables. Each card takes
 * already-loaded group data and the viewer's permission flags, and reports taps back through
 * lambdas; the only state kept is the description's text layout. The cards check permissions
 * themselves, so a card drops rows or buttons the viewer may not use, and the danger card
 * disappears when nothing in it is allowed. The members card and the member row share
 * groupInfoCanRemove to decide on a remove button, and both read busy flags keyed "m:<member key>"
 * to show a spinner in its place.
 */
package com.pelnotix.staff.ui.groupchat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.pelnotix.staff.data.GalleryItem
import com.pelnotix.staff.data.GroupInfo
import com.pelnotix.staff.data.GroupPrivacy
import com.pelnotix.staff.data.GroupViewer
import com.pelnotix.staff.data.InviteInfo
import com.pelnotix.staff.data.MemberRef
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqGhostButton
import com.pelnotix.staff.ui.theme.AqGroupAvatar
import com.pelnotix.staff.ui.theme.AqIconButton
import com.pelnotix.staff.ui.theme.AqPrimaryButton
import com.pelnotix.staff.ui.theme.AqPrivacyLine
import com.pelnotix.staff.ui.theme.AqSpinner
import com.pelnotix.staff.ui.theme.AqSwitchRow
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.theme.AqUnreadBadge
import com.pelnotix.staff.ui.thread.LinkKind
import com.pelnotix.staff.ui.thread.buildLinkedText
import com.pelnotix.staff.ui.thread.findLinks
import com.pelnotix.staff.ui.thread.linkAt

/**
 * The cards of the group info screen, top to bottom.
 */

/** Whether [v] may remove [m]: never themselves, the creator or someone who already left. */
internal fun groupInfoCanRemove(v: GroupViewer, m: MemberRef): Boolean =
    v.can.removeMembers && (v.key == null || m.key != v.key) && !m.isCreator && m.active

/** Photo, name, member count and privacy line. */
@Composable
internal fun GroupInfoHero(info: GroupInfo, onAvatar: () -> Unit, onEdit: () -> Unit, modifier: Modifier) {
    // groupInfoCleanName runs first, so a name that cleans down to blank shows the fallback
    // "Group" both as text and as the avatar's name.
    val name = groupInfoCleanName(info.name).ifBlank { "Group" }
    Column(modifier.fillMaxWidth().padding(top = 8.dp, bottom = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        AqGroupAvatar(
            info.avatarUrl, name, 96.dp, info.privacy.preset,
            Modifier.clickable(onClickLabel = "Show the group photo", role = Role.Button, onClick = onAvatar),
        )
        Spacer(Modifier.height(12.dp))
        Text(name, color = Aq.text, style = AqType.titleSmall, textAlign = TextAlign.Center, maxLines = 2,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(horizontal = 24.dp))
        Spacer(Modifier.height(2.dp))
        // Only a count of exactly 1 is singular, so 0 reads "0 members". For example, membersCount
        // 3 and onlineStaff 2 give "3 members · 2 online".
        val count = if (info.membersCount == 1) "1 member" else "${info.membersCount} members"
        // The online part is appended only for a positive count, so with no one online the line is
        // just the member count.
        val online = if (info.onlineStaff > 0) " · ${info.onlineStaff} online" else ""
        Text(count + online, color = Aq.muted, style = AqType.callout)
        Spacer(Modifier.height(6.dp))
        AqPrivacyLine(info.privacy.label, info.privacy.membersVisible, info.privacy.adminsOnly, compact = true)
        AqGhostButton("Edit", onEdit, icon = AqIcons3.edit)
    }
}

/** The row of quick actions under the hero. */
@Composable
internal fun GroupInfoActionTiles(tiles: List<GroupInfoAction>, modifier: Modifier) {
    // Each tile takes weight 1, so all tiles share the row width equally after the 8 dp gaps; with
    // four tiles each gets a quarter of what is left.
    Row(modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        tiles.forEach { t ->
            AqCard(Modifier.weight(1f), onClick = t.onClick, horizontalPadding = 0.dp, verticalPadding = 12.dp) {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    GroupInfoTile(t.icon, size = 30.dp)
                    Spacer(Modifier.height(6.dp))
                    Text(t.label, color = Aq.text, style = AqType.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

/** Description with tappable links, who created the group and when. */
@Composable
internal fun GroupInfoAboutCard(info: GroupInfo, canEdit: Boolean, onEdit: () -> Unit, onLink: (String) -> Unit, modifier: Modifier) {
    AqCard(modifier, horizontalPadding = 16.dp, verticalPadding = 0.dp) {
        val text = info.description.orEmpty()
        if (text.isNotBlank()) {
            // Links are found again only when the description text changes, not on every
            // recomposition.
            val links = remember(text) { findLinks(text) }
            // The latest layout result is kept so that a tap position can be mapped back to a
            // character offset; until the first layout arrives it is null and taps do nothing.
            var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
            Text(
                buildLinkedText(text, links, Aq.accentText), color = Aq.text, style = AqType.callout,
                onTextLayout = { layout = it },
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 14.dp, end = 16.dp)
                    .pointerInput(links) {
                        detectTapGestures { pos ->
                            val hit = layout?.let { linkAt(it, pos, links) }
                            // Only links of kind Url are passed on; a tap on any other kind of
                            // link, or outside any link, is ignored.
                            if (hit != null && hit.kind == LinkKind.Url) onLink(hit.target)
                        }
                    },
            )
        } else if (canEdit) {
            // A blank description shows this prompt only to someone who can edit; for everyone
            // else the description area is left empty.
            GroupInfoRow(AqIcons3.edit, "Add a description", onEdit, subtitle = "Tell members what this group is for")
        }
        val date = groupInfoDate(info.createdAt)
        val by = info.creatorName?.let { groupInfoCleanName(it) }?.takeIf { it.isNotBlank() }
        // The creator and the date are each optional. Both present gives "Created by <name> ·
        // <date>", only one gives the shorter forms, and with neither the line is empty and no
        // text is drawn.
        val line = when {
            by != null && date.isNotEmpty() -> "Created by $by · $date"
            by != null -> "Created by $by"
            date.isNotEmpty() -> "Created $date"
            else -> ""
        }
        if (line.isNotEmpty()) {
            Text(line, color = Aq.textMuted, style = AqType.caption,
                modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 14.dp))
        }
    }
}

/** Media, links and docs with up to three thumbnails, and the starred messages. */
@Composable
internal fun GroupInfoMediaCard(items: List<GalleryItem>, onOpenMedia: () -> Unit, onOpenStarred: () -> Unit, modifier: Modifier) {
    AqCard(modifier, horizontalPadding = 16.dp, verticalPadding = 0.dp) {
        GroupInfoRow(
            AqIcons3.image, "Media, links and docs", onOpenMedia,
            trailing = if (items.isEmpty()) null else ({
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // At most the first three items become 36 dp cropped thumbnails; an item
                    // without media passes a null model to AsyncImage.
                    items.take(3).forEach { g ->
                        AsyncImage(
                            model = g.media?.url, contentDescription = null, contentScale = ContentScale.Crop,
                            modifier = Modifier.size(36.dp).clip(RoundedCornerShape(8.dp)),
                        )
                    }
                }
            }),
        )
        GroupInfoDivider(62.dp)
        GroupInfoRow(AqIcons3.star, "Starred messages", onOpenStarred, tone = AqTone.Warning)
    }
}

/** The preset and the two quick switches; the full settings open with [onMore]. */
@Composable
internal fun GroupInfoPrivacyCard(
    privacy: GroupPrivacy,
    canEdit: Boolean,
    busy: Boolean,
    onChange: (GroupPrivacyChange) -> Unit,
    onMore: () -> Unit,
    modifier: Modifier,
) {
    AqCard(modifier, horizontalPadding = 16.dp, verticalPadding = 0.dp) {
        // The row is tappable only for editors; for others a null click handler leaves it as a
        // plain label.
        GroupInfoRow(
            AqIcons3.shield, GroupInfoPresets.title(privacy.preset), if (canEdit) onMore else null,
            subtitle = privacy.label, tone = AqTone.Secondary,
        )
        if (canEdit) {
            GroupInfoDivider(62.dp)
            // Each switch sends a change with only its own field set. Turning this one on sends
            // sendPolicy "admins", turning it off sends "all".
            AqSwitchRow("Only admins can send", privacy.adminsOnly,
                { onChange(GroupPrivacyChange(sendPolicy = if (it) "admins" else "all")) },
                enabled = !busy, horizontalPadding = 16.dp)
            GroupInfoDivider()
            AqSwitchRow("Approve new members", privacy.joinApproval,
                { onChange(GroupPrivacyChange(joinApproval = it)) },
                enabled = !busy, horizontalPadding = 16.dp)
        }
    }
}

/** The invite link with share and QR, or a note that the link is off. */
@Composable
internal fun GroupInfoInviteCard(
    invite: InviteInfo?,
    privacy: GroupPrivacy,
    onOpen: () -> Unit,
    onQr: (InviteInfo) -> Unit,
    onShare: (InviteInfo) -> Unit,
    modifier: Modifier,
) {
    // The link counts as on only when an invite exists, the invite itself is enabled and the
    // group's privacy allows invites; if any one is false, the card shows the "off" note.
    val on = invite != null && invite.enabled && privacy.inviteEnabled
    AqCard(modifier, horizontalPadding = 16.dp, verticalPadding = 0.dp) {
        GroupInfoRow(
            AqIcons3.link, "Invite link", onOpen,
            subtitle = if (on) invite!!.url.removePrefix("https://").removePrefix("http://") else "The link is off",
        )
        if (on) {
            Row(Modifier.padding(start = 58.dp, bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                AqGhostButton("Share", { onShare(invite!!) }, icon = AqIcons3.share)
                AqGhostButton("QR code", { onQr(invite!!) }, icon = AqIcons3.qr)
            }
        }
    }
}

/** Pending join requests, with their count. */
@Composable
internal fun GroupInfoRequestsCard(count: Int, onRequests: () -> Unit, modifier: Modifier) {
    AqCard(modifier, horizontalPadding = 16.dp, verticalPadding = 0.dp) {
        GroupInfoRow(
            AqIcons3.userCheck, "Join requests", onRequests,
            subtitle = when (count) { 0 -> "No one is waiting"; 1 -> "1 person is waiting"; else -> "$count people are waiting" },
            tone = AqTone.Secondary,
            trailing = if (count > 0) ({ AqUnreadBadge(count) }) else null,
        )
    }
}

/** For a viewer who is not a member (the owner): read the chat, or join it. */
@Composable
internal fun GroupInfoModerationBanner(
    canJoin: Boolean,
    hidden: Boolean,
    joining: Boolean,
    onJoin: () -> Unit,
    onOpenChat: () -> Unit,
    modifier: Modifier,
) {
    AqCard(modifier, horizontalPadding = 16.dp) {
        // A hidden group gets the details-only text and no "Open chat" button, because the chat
        // cannot be read there.
        Text(
            if (hidden) "Chats are private to staff in this business. You see this group's details only."
            else "You are not in this group. As the owner you can read it.",
            color = Aq.muted, style = AqType.callout,
        )
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (!hidden) AqGhostButton("Open chat", onOpenChat, icon = AqIcons3.chat)
            // The join button appears only when canJoin, and shows its loading state while a join
            // is in progress.
            if (canJoin) AqPrimaryButton("Join group", onJoin, loading = joining, compact = true)
        }
    }
}

/** Report, leave and delete, each shown only when the viewer may. */
@Composable
internal fun GroupInfoDangerCard(viewer: GroupViewer, onReport: () -> Unit, onLeave: () -> Unit, onDelete: () -> Unit, modifier: Modifier) {
    val can = viewer.can
    // When none of the three actions is allowed, the card is skipped entirely instead of drawing
    // an empty card.
    if (!can.report && !can.leave && !can.deleteGroup) return
    AqCard(modifier, horizontalPadding = 16.dp, verticalPadding = 0.dp) {
        if (can.report) GroupInfoRow(AqIcons3.flag, "Report group", onReport, tone = AqTone.Warning, showChevron = false)
        if (can.leave) GroupInfoRow(AqIcons3.logout, "Leave group", onLeave, tone = AqTone.Danger,
            titleColor = Aq.dangerText, showChevron = false)
        if (can.deleteGroup) GroupInfoRow(AqIcons3.trash, "Delete group", onDelete, tone = AqTone.Danger,
            titleColor = Aq.dangerText, showChevron = false)
    }
}

/** The first members (or the admins when members are hidden), add and invite rows, and "See all". */
@Composable
internal fun GroupInfoMembersCard(
    st: GroupInfoState,
    g: GroupInfo,
    viewer: GroupViewer,
    myUserId: Long,
    onAddMembers: () -> Unit,
    onInviteOpen: () -> Unit,
    onSeeAll: () -> Unit,
    onMember: (MemberRef) -> Unit,
    onRemove: (MemberRef) -> Unit,
    onRetryMembers: () -> Unit,
    modifier: Modifier,
) {
    // seeMembers decides both where the list comes from and whether the header opens the full
    // members page.
    val seeAll = viewer.can.seeMembers
    // Hidden members leave only the admins to show; the viewer's own row comes first.
    val list = (if (seeAll) st.members.ifEmpty { st.preview } else g.admins)
        .sortedByDescending { it.userId == myUserId }.take(5)
    AqCard(modifier, horizontalPadding = 16.dp, verticalPadding = 0.dp) {
        GroupInfoRow(
            AqIcons3.users, if (g.membersCount == 1) "1 member" else "${g.membersCount} members",
            if (seeAll) onSeeAll else null,
            subtitle = if (seeAll) "See all and search" else "Members are hidden. Only the admins are shown.",
        )
        if (viewer.can.addMembers) GroupInfoRow(AqIcons3.userPlus, "Add members", onAddMembers, showChevron = false)
        if (viewer.can.manageInvite) GroupInfoRow(AqIcons3.link, "Invite with a link", onInviteOpen, showChevron = false)
        val error = st.membersError
        // The loading and error rows replace the list only while it is empty. If preview rows
        // exist, they are shown even while a load is running or has failed.
        when {
            seeAll && list.isEmpty() && st.membersLoading -> GroupInfoLoadingRow()
            seeAll && list.isEmpty() && error != null ->
                GroupInfoRow(AqIcons3.refresh, "Could not load the members", onRetryMembers, subtitle = "Tap to try again",
                    tone = AqTone.Danger, showChevron = false)
            else -> list.forEach { m ->
                GroupInfoDivider(70.dp)
                // A divider comes before every member row, including the first, separating it from
                // the header and action rows above. The busy key "m:<member key>" is the same key
                // the screen uses for the member sheet.
                GroupMemberRow(m, viewer.key, { onMember(m) },
                    if (groupInfoCanRemove(viewer, m)) ({ onRemove(m) }) else null, "m:${m.key}" in st.busy)
            }
        }
    }
}

/** One member: avatar, name line and caption; a remove button for those the viewer may remove. */
@Composable
internal fun GroupMemberRow(ref: MemberRef, viewerKey: String?, onClick: () -> Unit, onRemove: (() -> Unit)?, busy: Boolean) {
    // The whole row opens member options; the remove button is a separate target inside it.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 60.dp)
            .clickable(role = Role.Button, onClickLabel = "Member options", onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GroupMemberAvatar(ref, 42.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            GroupMemberNameLine(ref)
            Text(groupInfoMemberSubtitle(ref, viewerKey), color = Aq.muted, style = AqType.rowSubtitle,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        when {
            // While an action on this member is running, the spinner takes the place of the remove
            // button, so the remove action cannot be repeated.
            busy -> AqSpinner(18.dp)
            onRemove != null -> AqIconButton(AqIcons3.userMinus, "Remove ${groupInfoCleanName(ref.name)}", onRemove, tint = Aq.muted)
        }
    }
}
