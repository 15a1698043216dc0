package com.pelnotix.staff.ui.owner

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqHaptics
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqType

/**
 * When openClick is true, both the border and the label switch to the danger colours. Otherwise it
 * uses the neutral border and text.
 */
@Composable
private fun OwnerTimeButton(label: String, openClick: Boolean, onClick: () -> Unit) {
    // Clip comes before background and clickable so the fill and ripple follow the button shape.
    // Padding comes after clickable, so the padded area is tappable too.
    Box(
        modifier = Modifier
            .heightIn(min = 40.dp)
            .clip(AqShapes.buttonSmall)
            .background(if (Aq.isDark) Aq.surfaceRaised else Aq.surfaceSunken)
            .border(1.dp, if (openClick) Aq.danger else Aq.border, AqShapes.buttonSmall)
            .clickable(
                role = Role.Button,
                onClickLabel = "Change time $label",
                onClick = onClick,
            )
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (openClick) Aq.dangerText else Aq.text,
            style = AqType.calloutStrong,
        )
    }
}

@Composable
private fun OwnerTimeCell(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read here because a CompositionLocal cannot be read inside the click lambda.
    val view = LocalView.current
    Box(
        modifier = modifier
            .height(40.dp)
            .clip(AqShapes.buttonSmall)
            .background(
                when {
                    // Selection outranks the theme, so a selected cell is accent-coloured in light
                    // and dark.
                    selected -> Aq.accent
                    Aq.isDark -> Aq.surfaceRaised
                    else -> Aq.surfaceSunken
                },
            )
            .clickable(role = Role.RadioButton, onClickLabel = label) {
                // Haptic feedback only when the selection actually changes.
                if (!selected) AqHaptics.tick(view)
                // Runs even when the cell is already selected; only the haptic tick is skipped.
                onClick()
            },
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (selected) Aq.onAccent else Aq.text,
            style = if (selected) AqType.calloutStrong else AqType.callout)
    }
}
