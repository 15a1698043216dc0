/*
 * Builds the theme's input controls: a labelled text field, a search box, switches, radio and
 * check marks, a segmented control and filter chips. The controls hold no state of their own. Each
 * draws what it is given and reports edits or taps through a callback, leaving the caller to store
 * the value. Segments and filter chips compare a String key with the selected one, and AqChips
 * compares indexes. AqSwitchRow takes the tap itself and hands AqSwitch a null callback, so the
 * switch only draws. AqRadio and AqCheckCircle likewise only draw, and AqFilterChips and AqChips
 * both build their rows from AqFilterChip.
 */
package com.pelnotix.staff.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.pelnotix.staff.ui.common.AqIcons3

/**
 * Outlined text field in the theme colours, with its [label] above and one line below: the
 * [error] (danger ink), else [successText], else [supportingText]. Input past [maxLength] is cut;
 * [secure] hides the characters.
 */
@Composable
fun AqTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    leadingIcon: ImageVector? = null,
    error: String? = null,
    supportingText: String? = null,
    maxLength: Int? = null,
    singleLine: Boolean = true,
    minLines: Int = 1,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    secure: Boolean = false,
    keyboardType: KeyboardType? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    focusRequester: FocusRequester? = null,
    trailing: (@Composable () -> Unit)? = null,
    successText: (@Composable () -> Unit)? = null,
) {
    Column(modifier.fillMaxWidth()) {
        // A null or blank label drops the text and its padding, so the field starts at the top of
        // the column.
        if (!label.isNullOrBlank()) {
            Text(label, color = Aq.text, style = AqType.fieldLabel, modifier = Modifier.padding(start = 2.dp, bottom = 6.dp))
        }
        // Only new input is cut to maxLength before the caller sees it: with maxLength 4, pasting
        // "123456" reports "1234". A longer value passed in is shown as it is until the next edit.
        // A set keyboardType overrides just that field of keyboardOptions. A blank error counts as
        // none, both for the red outline and for the line below.
        OutlinedTextField(
            value = value,
            onValueChange = { onValueChange(if (maxLength != null) it.take(maxLength) else it) },
            modifier = Modifier.fillMaxWidth().then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier),
            enabled = enabled,
            readOnly = readOnly,
            textStyle = AqType.body,
            placeholder = placeholder?.let { { Text(it, style = AqType.body) } },
            leadingIcon = leadingIcon?.let { { Icon(it, null, tint = Aq.muted, modifier = Modifier.size(20.dp)) } },
            trailingIcon = trailing,
            isError = !error.isNullOrBlank(),
            visualTransformation = if (secure) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = if (keyboardType != null) keyboardOptions.copy(keyboardType = keyboardType) else keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = singleLine,
            maxLines = maxLines,
            minLines = minLines,
            shape = AqShapes.field,
            colors = themeFieldColors(),
        )
        // All three messages share this offset, so whichever one shows lines up in the same place.
        val below = Modifier.padding(start = 4.dp, top = 6.dp)
        // At most one line shows, in the order error, successText, supportingText. A non-null
        // successText hides supportingText even if its lambda draws nothing.
        when {
            !error.isNullOrBlank() -> Text(error, color = Aq.dangerText, style = AqType.caption, modifier = below)
            successText != null -> Box(below) { successText() }
            !supportingText.isNullOrBlank() -> Text(supportingText, color = Aq.muted, style = AqType.caption, modifier = below)
        }
    }
}

/**
 * Rounded search box with a search glyph and a clear button. [onHero] draws it translucent for a
 * hero bar; [onSubmit] runs on the keyboard's search action.
 */
@Composable
fun AqSearchField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "Search",
    onHero: Boolean = false,
    focusRequester: FocusRequester? = null,
    onSubmit: (() -> Unit)? = null,
) {
    // On a hero bar, the hero ink colours replace the normal text and muted colours for the glyph,
    // the placeholder, the typed text and the clear button.
    val ink = if (onHero) Aq.onHero else Aq.text
    val muted = if (onHero) Aq.onHeroMuted else Aq.textMuted
    // On a hero bar, the track is the hero ink at 16% alpha rather than the sunken surface.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(44.dp)
            .clip(AqShapes.field)
            .background(if (onHero) Aq.onHero.copy(alpha = 0.16f) else Aq.surfaceSunken)
            .padding(start = 12.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(AqIcons3.search, null, tint = muted, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        // BasicTextField has no placeholder of its own, so the placeholder is drawn underneath it
        // in the same Box and only while the value is empty.
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            if (value.isEmpty()) Text(placeholder, color = muted, style = AqType.callout, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The keyboard shows a search key. With a null onSubmit, that key runs nothing.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth().then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier),
                singleLine = true,
                textStyle = AqType.callout.copy(color = ink),
                cursorBrush = SolidColor(if (onHero) Aq.onHero else Aq.accent),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { onSubmit?.invoke() }),
            )
        }
        // The clear button shows only while there is text. It sends "" through onValueChange, so
        // the caller's state, and with it the placeholder, updates.
        if (value.isNotEmpty()) AqIconButton(AqIcons3.close, "Clear search", { onValueChange("") }, tint = muted)
    }
}

/** Switch in the theme colours; a null [onCheckedChange] leaves taps to the parent row. */
@Composable
fun AqSwitch(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // When onCheckedChange is null, the Material switch takes no input of its own.
    Switch(checked = checked, onCheckedChange = onCheckedChange, modifier = modifier, enabled = enabled, colors = aqSwitchColors())
}

/**
 * Settings row that toggles on a tap anywhere: an optional [icon] tile, the [label] with a muted
 * [subtitle], and an [AqSwitch] at the end.
 */
@Composable
fun AqSwitchRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    horizontalPadding: Dp = 0.dp,
) {
    // toggleable sits before the padding, so the whole row, padding included, takes the tap and
    // flips checked. The row is at least 56dp tall.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .toggleable(value = checked, enabled = enabled, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(horizontal = horizontalPadding, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            AqIconTile(icon)
            Spacer(Modifier.width(12.dp))
        }
        // When disabled, only the text column fades to 50%. The icon tile is not dimmed, and the
        // switch uses its own disabled colours.
        Column(Modifier.weight(1f).alpha(if (enabled) 1f else 0.5f)) {
            Text(label, color = Aq.text, style = AqType.rowTitle)
            if (!subtitle.isNullOrBlank()) {
                Spacer(Modifier.height(1.dp))
                Text(subtitle, color = Aq.muted, style = AqType.rowSubtitle)
            }
        }
        Spacer(Modifier.width(12.dp))
        // Passing null keeps the switch from taking taps too, so one tap flips the value only
        // once, through the row.
        AqSwitch(checked, null, enabled = enabled)
    }
}

/** Radio mark (no tap handling of its own): an accent ring and dot when [selected]. */
@Composable
fun AqRadio(selected: Boolean, modifier: Modifier = Modifier) {
    // A 2dp ring of 22dp; when selected, a 10dp dot fills the centre.
    Box(
        modifier.size(22.dp).border(2.dp, if (selected) Aq.accent else Aq.border2, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (selected) Box(Modifier.size(10.dp).background(Aq.accent, CircleShape))
    }
}

/** Round check mark (no tap handling of its own): an accent disc with a tick when [selected]. */
@Composable
fun AqCheckCircle(selected: Boolean, modifier: Modifier = Modifier) {
    // When selected, the border width drops to 0 and the disc fills with accent. Otherwise a 2dp
    // ring shows on the plain surface.
    Box(
        modifier = modifier
            .size(22.dp)
            .clip(CircleShape)
            .background(if (selected) Aq.accent else Aq.surface)
            .border(if (selected) 0.dp else 2.dp, if (selected) Aq.accent else Aq.border2, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (selected) Icon(AqIcons3.check, null, tint = Aq.onAccent, modifier = Modifier.size(15.dp))
    }
}

/** Equal-width segments on a sunken track; the [selected] key sits on a raised pill. */
@Composable
fun AqSegmentedControl(
    segments: List<AqSegment>,
    selected: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // The 3dp padding insets the segments from the track so the raised pill shows a sunken edge.
    // The alpha dims the whole control when disabled.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(AqShapes.field)
            .background(Aq.surfaceSunken)
            .padding(3.dp)
            .alpha(if (enabled) 1f else 0.5f),
    ) {
        // Each segment takes weight 1f, so three segments each get a third of the width inside the
        // padding. If no key matches selected, none is raised; if keys repeat, every match is
        // raised.
        segments.forEach { seg ->
            val on = seg.key == selected
            // The shadow modifier comes before clip, so the clip does not apply to what it draws.
            // The clickable comes after it, so its ripple stays inside the pill.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .height(36.dp)
                    .then(if (on) Modifier.aqShadow(AqElevation.E1, AqShapes.buttonSmall) else Modifier)
                    .clip(AqShapes.buttonSmall)
                    .background(if (on) Aq.surface else Aq.surfaceSunken)
                    .clickable(enabled = enabled, role = Role.Tab) { onSelect(seg.key) },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The same ink colours the optional icon and the label, and the selected segment
                // also uses the stronger pill style.
                val ink = if (on) Aq.accentText else Aq.muted
                if (seg.icon != null) {
                    Icon(seg.icon, null, tint = ink, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(6.dp))
                }
                Text(seg.label, color = ink, style = if (on) AqType.pillStrong else AqType.pill, maxLines = 1)
            }
        }
    }
}

/** One filter pill: accent fill when [selected], a bordered surface otherwise. */
@Composable
fun AqFilterChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    count: Int = 0,
) {
    val ink = if (selected) Aq.onAccent else Aq.text
    // clickable comes after clip and before the horizontal padding, so the ripple keeps the pill
    // shape and the whole pill takes the tap.
    Row(
        modifier = modifier
            .height(34.dp)
            .clip(AqShapes.pill)
            .background(if (selected) Aq.accent else Aq.surface)
            .border(1.dp, if (selected) Aq.accent else Aq.border, AqShapes.pill)
            .clickable(role = Role.Tab, onClick = onClick)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, null, tint = ink, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
        }
        Text(label, color = ink, style = if (selected) AqType.pillStrong else AqType.pill, maxLines = 1)
        // The count badge shows only for counts above zero, so the default 0 hides it.
        if (count > 0) {
            Spacer(Modifier.width(6.dp))
            Text(count.toString(), color = if (selected) Aq.onAccent else Aq.muted, style = AqType.pillStrong)
        }
    }
}

/** A scrolling row of [AqFilterChip]s keyed by [AqChipItem.key]. */
@Composable
fun AqFilterChips(
    items: List<AqChipItem>,
    selected: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(horizontal = 16.dp),
) {
    // The padding comes after horizontalScroll, so it sits inside the scrolling content. The first
    // and last chips start inset but can scroll to the edge.
    Row(
        modifier = modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(contentPadding),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A chip is selected when its key equals selected; chips that share a key light up
        // together, and all report the same key.
        items.forEach { item ->
            AqFilterChip(item.label, item.key == selected, { onSelect(item.key) }, icon = item.icon, count = item.count)
        }
    }
}

/** Plain label chips chosen by index. */
@Composable
fun AqChips(
    items: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // This row does not scroll and has no fillMaxWidth. An index outside the list, such as -1,
    // leaves every chip unselected.
    Row(modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items.forEachIndexed { i, label -> AqFilterChip(label, i == selectedIndex, { onSelect(i) }) }
    }
}
