package com.pelnotix.staff.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Settings switch row in the theme palette, with a title and an optional
 * subtitle. Use for on/off preference rows.
 */
@Composable
fun ThemeSwitchRow(
    title: String,
    subtitle: String?,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) = AqSwitchRow(
    label = title,
    checked = checked,
    onCheckedChange = onChange,
    modifier = modifier,
    subtitle = subtitle,
    enabled = enabled,
)

/** Hairline divider in the theme `divider` tone. */
@Composable
fun ThemeDivider(modifier: Modifier = Modifier) =
    Box(modifier.fillMaxWidth().height(1.dp).background(Aq.divider))

/**
 * Outlined-field colours in the theme palette: raised surface ground on dark and
 * plain surface otherwise, accent cursor and focused border, danger cursor and
 * border in error, muted labels and trailing icons.
 */
@Composable
fun themeFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Aq.text,
    unfocusedTextColor = Aq.text,
    errorTextColor = Aq.text,
    focusedContainerColor = if (Aq.isDark) Aq.surfaceRaised else Aq.surface,
    unfocusedContainerColor = if (Aq.isDark) Aq.surfaceRaised else Aq.surface,
    errorContainerColor = if (Aq.isDark) Aq.surfaceRaised else Aq.surface,
    cursorColor = Aq.accent,
    errorCursorColor = Aq.danger,
    focusedBorderColor = Aq.accent,
    unfocusedBorderColor = Aq.border,
    errorBorderColor = Aq.danger,
    focusedTrailingIconColor = Aq.muted,
    unfocusedTrailingIconColor = Aq.muted,
    focusedLabelColor = Aq.accentText,
    unfocusedLabelColor = Aq.muted,
    errorLabelColor = Aq.dangerText,
    focusedPlaceholderColor = Aq.textMuted,
    unfocusedPlaceholderColor = Aq.textMuted,
)
