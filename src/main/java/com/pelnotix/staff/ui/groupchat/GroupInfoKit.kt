package com.pelnotix.staff.ui.groupchat

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.data.MemberRef
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqAnonAvatar
import com.pelnotix.staff.ui.theme.AqAvatar
import com.pelnotix.staff.ui.theme.AqEmptyState
import com.pelnotix.staff.ui.theme.AqIllustration
import com.pelnotix.staff.ui.theme.AqMotion
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqTag
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqType
import kotlinx.coroutines.delay

/**
 * Shared visual pieces for the group info surfaces.
 */

/** Map a group `privacy` preset onto the matching themed illustration asset. */
internal fun groupInfoPresetIllustration(preset: String): AqIllustration = when (preset) {
    "private" -> AqIllustration.PrivacyPrivate
    "channel" -> AqIllustration.PrivacyChannel
    else -> AqIllustration.PrivacyGroup
}

/** Highlight occurrences of [query] in [text], ignoring case, up to 24 hits. */
internal fun groupInfoHighlight(text: String, query: String, hit: SpanStyle): AnnotatedString {
    // Trimming makes a whitespace-only query count as empty, so it highlights nothing.
    val needle = query.trim()
    if (needle.isEmpty() || text.isEmpty()) return AnnotatedString(text)
    val b = AnnotatedString.Builder(); b.append(text)
    var from = 0; var safety = 0
    // The counter caps the loop at 24 hits, so a long text with many matches stays bounded. The
    // needle is never empty here, so each pass moves forward and the loop always ends.
    while (from < text.length && safety++ < 24) {
        val i = text.indexOf(needle, from, ignoreCase = true)
        if (i < 0) break
        // Clamped so the style range never runs past the end of the text.
        b.addStyle(hit, i, (i + needle.length).coerceAtMost(text.length))
        // The search resumes after the whole match, so hits never overlap: "aaaa" with query "aa"
        // styles index 0 and index 2 only.
        from = i + needle.length
    }
    return b.toAnnotatedString()
}

@Composable
internal fun groupInfoHitStyle(): SpanStyle =
    SpanStyle(color = Aq.accentText, fontWeight = FontWeight.SemiBold, background = Aq.accentSoft)

/** One-shot staggered entrance for a screen's content blocks. The
 * graphicsLayer reads only motion state, so it animates at zero recomposition
 * cost. */
@Composable
internal fun groupInfoEnter(index: Int, enabled: Boolean): Modifier {
    // The start value is read only on the first composition. If enabled is false or reduced motion
    // is on, it starts at 1 and the effect below never animates.
    val a = remember { Animatable(if (enabled && !AqMotion.reduced) 0f else 1f) }
    // The stagger is clamped to 0..8 steps of 24 ms, so it is at most 192 ms. For example, index 3
    // waits 72 ms. Keyed on Unit, the entrance plays once per time this enters composition.
    LaunchedEffect(Unit) { if (a.value < 1f) { delay(index.coerceIn(0, 8) * 24L); a.animateTo(1f, AqMotion.listItem()) } }
    return Modifier.graphicsLayer {
        val p = a.value
        // Clamped so any value outside 0..1 still gives a valid alpha.
        alpha = p.coerceIn(0f, 1f)
        // At p = 0 the block sits 12dp lower and at p = 1 it rests in place.
        translationY = (1f - p) * 12.dp.toPx()
    }
}

/** Circular avatar for a member: the anonymous avatar for anonymous senders,
 * otherwise the regular avatar. The online dot is shown only when
 * [showOnline] is true and [com.pelnotix.staff.data.MemberRef.online] is set. */
@Composable
internal fun GroupMemberAvatar(ref: MemberRef, size: Dp, modifier: Modifier = Modifier, showOnline: Boolean = true) {
    if (ref.anonymous) {
        AqAnonAvatar(tint = Aq.member(ref.color), size = size, modifier = modifier)
    } else {
        AqAvatar(
            url = ref.avatarUrl,
            name = groupInfoCleanName(ref.name),
            seed = groupInfoSeed(ref),
            size = size,
            online = showOnline && ref.online == true,
            modifier = modifier,
            // Set for a customer that has neither an avatar URL nor a name.
            isGuest = ref.kind == "customer"
                && ref.avatarUrl == null && ref.name.isBlank(),
        )
    }
}

/** A member's display name, the verified seal for verified members, and an
 * Admin or Left tag. */
@Composable
internal fun GroupMemberNameLine(ref: MemberRef, modifier: Modifier = Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // A blank or cleaned-away name falls back to "Member".
        val name = groupInfoCleanName(ref.name).ifBlank { "Member" }
        Text(
            name, color = if (ref.anonymous) Aq.textMuted else Aq.text,
            style = AqType.rowTitleStrong,
            // A hard cap so a long name truncates.
            maxLines = 1, overflow = TextOverflow.Ellipsis,
            // Let the name take the free space if a trailing tag doesn't need it.
            modifier = Modifier.weight(1f, fill = false),
        )
        // Anonymous members never show the seal, even if they are verified.
        if (ref.verified && !ref.anonymous) {
            Spacer(Modifier.width(4.dp)); GroupInfoVerifiedSeal(15.dp)
        }
        // Only one tag shows, and Admin takes precedence over Left.
        if (ref.isAdmin) {
            Spacer(Modifier.width(6.dp))
            AqTag("Admin")
        } else if (!ref.active) {
            Spacer(Modifier.width(6.dp)); AqTag("Left", tone = AqTone.Neutral)
        }
    }
}

/** Verified seal + check, the staff-avatar identity mark. */
@Composable
internal fun GroupInfoVerifiedSeal(size: Dp) {
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        // Only the seal carries a description, so a screen reader announces the mark once.
        Icon(AqIcons3.verifiedSeal, "Verified staff", Modifier.size(size), Aq.verified)
        // Drawn second, so the check sits on top of the seal.
        Icon(AqIcons3.verifiedCheck, null, Modifier.size(size), Aq.white)
    }
}

/** 1dp hairline divider used between rows, indented past the row's leading
 * element by default. */
@Composable
internal fun GroupInfoDivider(startInset: Dp = 16.dp) =
    Box(
        Modifier
            .fillMaxWidth()
            .padding(start = startInset)
            .height(1.dp)
            .background(Aq.divider),
    )

/** Standard 56dp-min tappable row: tinted leading tile + title (+ optional
 * subtitle). The row supplies the horizontal inset. */
@Composable
internal fun GroupInfoRow(
    icon: ImageVector,
    title: String,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    tone: AqTone = AqTone.Accent,
    titleColor: Color = Aq.text,
    showChevron: Boolean = true,
    trailing: (@Composable () -> Unit)? = null,
) {
    // clickable comes before padding, so the padded area is part of the touch target. With no
    // onClick the row is not clickable and shows no chevron.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .then(
                if (onClick != null) Modifier.clickable(
                    role = Role.Button, onClickLabel = title, onClick = onClick,
                ) else Modifier,
            )
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GroupInfoTile(icon, tone)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                title, color = titleColor, style = AqType.rowTitle,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // A null or blank subtitle is left out along with its spacer.
            if (!subtitle.isNullOrBlank()) {
                Spacer(Modifier.height(1.dp))
                Text(
                    subtitle, color = Aq.muted, style = AqType.rowSubtitle,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
            }
        }
        if (trailing != null) {
            Spacer(Modifier.width(8.dp)); trailing()
        }
        // The chevron only appears when the row can be tapped.
        if (showChevron && onClick != null) {
            Spacer(Modifier.width(4.dp))
            Icon(AqIcons3.chevron, null, Modifier.size(18.dp), Aq.textMuted)
        }
    }
}

/** Squircle leading tile for a row: a tinted glyph box. */
@Composable
internal fun GroupInfoTile(icon: ImageVector, tone: AqTone = AqTone.Accent, size: Dp = 34.dp) {
    val (bg, fg) = when (tone) {
        AqTone.Danger -> Aq.dangerTint to Aq.dangerText
        AqTone.Warning -> Aq.warningTint to Aq.warningText
        AqTone.Success -> Aq.successTint to Aq.successText
        AqTone.Info -> Aq.infoTint to Aq.infoText
        // The neutral tile background depends on the theme: raised in dark mode, sunken otherwise.
        AqTone.Neutral -> (if (Aq.isDark) Aq.surfaceRaised else Aq.surfaceSunken) to Aq.muted
        AqTone.Secondary -> Aq.secondaryTint to Aq.secondaryText
        else -> Aq.accentSoft to Aq.accentText
    }
    // Tiles larger than 36dp use the larger tile shape. The glyph is 56% of the tile, so a 34dp
    // tile holds a glyph of about 19dp.
    Box(
        Modifier.size(size).clip(if (size > 36.dp) AqShapes.tile else AqShapes.iconTile).background(bg),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, null, Modifier.size(size * 0.56f), fg) }
}

/** Calm, non-crashing error surface for a failed group load. */
@Composable
internal fun GroupInfoErrorState(message: String, onRetry: () -> Unit, modifier: Modifier = Modifier, title: String = "Could not load this") {
    // Offline is detected by an exact match on this message. Any other text keeps the given title
    // and shows no illustration.
    val offline = message == "No connection. Check the internet and try again."
    AqEmptyState(
        illustration = if (offline) AqIllustration.Offline else null,
        title = if (offline) "You are offline" else title,
        body = message,
        modifier = modifier.padding(top = 32.dp),
        actionLabel = "Try again",
        onAction = onRetry,
        actionPrimary = true,
    )
}

/** A friendly guide for a group this user can no longer reach (deleted, left,
 * or otherwise gone). */
@Composable
internal fun GroupInfoGoneState(reason: String, name: String, onBack: () -> Unit, modifier: Modifier = Modifier) {
    // A named group is quoted, and a blank name reads "This group".
    val who = if (name.isNotBlank()) "“$name”" else "This group"
    // Any reason other than "left" or "deleted" gets the generic no-longer-a-member text.
    val (title, body) = when (reason) {
        "left" -> "You left this group" to
            "$who and its messages are no longer available on this phone."
        "deleted" -> "This group was deleted" to
            "$who and its messages are no longer available."
        else -> "You're no longer in this group" to
            "You can't see $who or its messages any more."
    }
    AqEmptyState(
        illustration = AqIllustration.EmptyGroups,
        title = title,
        body = body,
        modifier = modifier.padding(top = 48.dp),
        actionLabel = "Go back",
        onAction = onBack,
        actionPrimary = true,
    )
}

/** Small centred spinner row. */
@Composable
internal fun GroupInfoLoadingRow(modifier: Modifier = Modifier) =
    Row(
        modifier.fillMaxWidth().padding(vertical = 18.dp),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
    ) { CircularProgressIndicator(Modifier.size(22.dp), color = Aq.accent, strokeWidth = 2.5.dp) }
