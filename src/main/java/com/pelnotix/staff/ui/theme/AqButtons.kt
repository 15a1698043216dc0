package com.pelnotix.staff.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Look of an [AqButton]: accent fill, hairline border, bare text, or danger fill. */
enum class AqButtonKind { Filled, Bordered, Ghost, Destructive }

/** Height and type step of an [AqButton]. */
enum class AqButtonSize { Regular, Small }

/**
 * The one button body behind every Aq button: a [container] fill (with a hairline border when
 * [bordered]), an optional leading [icon] and trailing icon, and a spinner in place of the text
 * while [loading], when taps are off.
 */
@Composable
private fun AqButtonBox(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    loading: Boolean,
    icon: ImageVector?,
    container: Color,
    content: Color,
    small: Boolean,
    bordered: Boolean = false,
    fullWidth: Boolean = false,
    iconTint: Color = content,
    trailingIcon: ImageVector? = null,
) {
    val shape = if (small) AqShapes.buttonSmall else AqShapes.button
    Box(
        modifier = modifier
            .then(if (fullWidth) Modifier.fillMaxWidth() else Modifier)
            .height(if (small) 40.dp else 52.dp)
            .alpha(if (enabled || loading) 1f else 0.5f)
            .clip(shape)
            .background(container)
            .then(if (bordered) Modifier.border(1.dp, Aq.border, shape) else Modifier)
            .clickable(enabled = enabled && !loading, role = Role.Button, onClick = onClick)
            .padding(horizontal = if (small) 14.dp else 20.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (loading) {
            CircularProgressIndicator(Modifier.size(if (small) 18.dp else 22.dp), color = content, strokeWidth = 2.5.dp)
        } else {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (icon != null) Icon(icon, null, tint = iconTint, modifier = Modifier.size(if (small) 18.dp else 20.dp))
                Text(text, color = content, style = if (small) AqType.buttonSmall else AqType.button,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (trailingIcon != null) Icon(trailingIcon, null, tint = content, modifier = Modifier.size(18.dp))
            }
        }
    }
}

/** General button: [kind] picks the look, [size] the height. */
@Composable
fun AqButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    kind: AqButtonKind = AqButtonKind.Filled,
    size: AqButtonSize = AqButtonSize.Regular,
    enabled: Boolean = true,
    loading: Boolean = false,
    icon: ImageVector? = null,
) {
    val (container, content) = when (kind) {
        AqButtonKind.Filled -> Aq.accent to Aq.onAccent
        AqButtonKind.Bordered -> (if (Aq.isDark) Aq.surfaceRaised else Aq.surface) to Aq.accentText
        AqButtonKind.Ghost -> Color.Transparent to Aq.accentText
        AqButtonKind.Destructive -> Aq.danger to Aq.white
    }
    AqButtonBox(label, onClick, modifier, enabled, loading, icon, container, content,
        small = size == AqButtonSize.Small, bordered = kind == AqButtonKind.Bordered)
}

/**
 * The main call to action: accent fill with white text ([danger] switches to the danger fill).
 * [compact] is the small height; [iconColor] tints the icon with the soft accent.
 */
@Composable
fun AqPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    icon: ImageVector? = null,
    compact: Boolean = false,
    fullWidth: Boolean = false,
    danger: Boolean = false,
    iconColor: Boolean = false,
) {
    val content = if (danger) Aq.white else Aq.onAccent
    AqButtonBox(text, onClick, modifier, enabled, loading, icon, if (danger) Aq.danger else Aq.accent, content,
        small = compact, fullWidth = fullWidth, iconTint = if (iconColor) Aq.accentSoft else content)
}

/** The second action: a surface fill with a hairline border and accent text. */
@Composable
fun AqSecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    icon: ImageVector? = null,
    compact: Boolean = false,
    fullWidth: Boolean = false,
    iconColor: Boolean = false,
) {
    AqButtonBox(text, onClick, modifier, enabled, loading, icon, if (Aq.isDark) Aq.surfaceRaised else Aq.surface,
        Aq.accentText, small = compact, bordered = true, fullWidth = fullWidth,
        iconTint = if (iconColor) Aq.accent else Aq.accentText)
}

/** A text-only button in [tint] (accent text by default), small height. */
@Composable
fun AqGhostButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    tint: Color = Aq.accentText,
    trailingIcon: ImageVector? = null,
) {
    AqButtonBox(text, onClick, modifier, enabled, false, icon, Color.Transparent, tint, small = true,
        trailingIcon = trailingIcon)
}

/** A danger action: a danger-tinted button, or the solid danger fill when [filled]. */
@Composable
fun AqDestructiveButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    icon: ImageVector? = null,
    filled: Boolean = false,
    fullWidth: Boolean = false,
) {
    AqButtonBox(text, onClick, modifier, enabled, loading, icon, if (filled) Aq.danger else Aq.dangerTint,
        if (filled) Aq.white else Aq.dangerText, small = false, fullWidth = fullWidth)
}

/** A 44dp round icon tap target; [tint] follows the surrounding content colour by default. */
@Composable
fun AqIconButton(
    icon: ImageVector,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
    enabled: Boolean = true,
) {
    Box(
        modifier = modifier
            .size(44.dp)
            .clip(CircleShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .alpha(if (enabled) 1f else 0.38f),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription, tint = tint, modifier = Modifier.size(22.dp))
    }
}

/** Extended floating action button: accent gradient pill with an icon and a [label]. */
@Composable
fun AqFab(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    contentDescription: String? = label,
) {
    Row(
        modifier = modifier
            .aqShadow(AqElevation.Fab, AqShapes.fab)
            .clip(AqShapes.fab)
            .background(Aq.fabBrush)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { if (contentDescription != null) this.contentDescription = contentDescription }
            .height(54.dp)
            .padding(start = 18.dp, end = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(icon, null, tint = Aq.onAccent, modifier = Modifier.size(22.dp))
        Text(label, color = Aq.onAccent, style = AqType.button, maxLines = 1)
    }
}
