/*
 * Builds the body of the link name editor card inside a column: the name field, a preview of the
 * resulting address, a status line, a rule checklist, any save error, the save button and a note
 * about the old link. All values arrive as parameters, and no state is remembered here. Typing
 * goes out through onInput and taps through onSaveTap, so the caller must feed the new text back
 * as typed. A status of kind 2 is shown as the field's error, while any other non-empty status
 * gets its own line below the preview.
 */
package com.pelnotix.staff.ui.slug

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.pelnotix.staff.data.SlugInfo
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqNotice
import com.pelnotix.staff.ui.theme.AqPrimaryButton
import com.pelnotix.staff.ui.theme.AqTextField
import com.pelnotix.staff.ui.theme.AqType

/** Contents of the link name editor card. */
@Composable
internal fun ColumnScope.SlugCardContent(
    typed: String,
    onInput: (String) -> Unit,
    status: SlugStatus,
    info: SlugInfo,
    effectiveCanSave: Boolean,
    ui: SlugState,
    saveError: String?,
    onSaveTap: () -> Unit,
    isOwner: Boolean,
) {
    // The field is disabled when info.canChange is false and also while ui.saving is true, so the
    // text cannot be edited during a save.
    AqTextField(
        value = typed,
        onValueChange = onInput,
        label = "New link name",
        placeholder = "your-name",
        leadingIcon = AqIcons3.link,
        error = if (status.kind == 2) status.text else null,
        enabled = info.canChange && !ui.saving,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Uri,
            imeAction = ImeAction.Done,
        ),
        successText = { SlugStatusLabel(status) },
    )

    Spacer(Modifier.height(10.dp))
    // Preview of the address the name will create.
    Row(
        modifier = Modifier.padding(start = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            slugPrefixText(info),
            color = Aq.muted,
            maxLines = 1,
            style = AqType.callout,
        )
        // Empty input shows the "your-name" placeholder in a muted color, otherwise the typed name
        // in the accent color, cut with an ellipsis if it overflows one line.
        Text(
            typed.ifEmpty { "your-name" },
            color = if (typed.isEmpty()) Aq.textMuted else Aq.accentText,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = AqType.calloutStrong,
        )
    }
    // A status that is not already shown under the field as an error.
    if (status.kind != 2 && status.text.isNotEmpty()) {
        Spacer(Modifier.height(8.dp))
        SlugStatusLine(status)
    }

    Spacer(Modifier.height(16.dp))
    Text(
        "Rules",
        modifier = Modifier.padding(start = 4.dp, bottom = 4.dp),
        color = Aq.muted,
        style = AqType.fieldLabel,
    )
    // Each rule is judged from typed alone on every recomposition; for example, "ab" fails this
    // rule because 2 is outside 3..40, while a 40-character name passes.
    SlugRule("3 to 40 characters", met = typed.length in 3..40)
    SlugRule("Letters a to z, numbers 0 to 9 and dashes", met = typed.isNotEmpty())
    // "a-b" meets both this rule and the double-dash rule, "-ab" fails this one, and empty text
    // fails every rule.
    SlugRule(
        "Starts and ends with a letter or number",
        met = typed.isNotEmpty() && !typed.startsWith("-") && !typed.endsWith("-"),
    )
    SlugRule("No two dashes in a row", met = typed.isNotEmpty() && !typed.contains("--"))

    // Shows why the last save failed.
    if (saveError != null) {
        Spacer(Modifier.height(12.dp))
        AqNotice(saveError, danger = true)
    }

    Spacer(Modifier.height(18.dp))
    // Whether the button is enabled comes only from effectiveCanSave, which the caller computes,
    // and its spinner follows ui.saving.
    AqPrimaryButton(
        "Save link name",
        onClick = onSaveTap,
        modifier = Modifier.fillMaxWidth(),
        enabled = effectiveCanSave,
        loading = ui.saving,
    )

    Spacer(Modifier.height(10.dp))
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        Icon(
            AqIcons3.history,
            contentDescription = null,
            modifier = Modifier
                .padding(top = 1.dp)
                .size(15.dp),
            tint = Aq.textMuted,
        )
        Spacer(Modifier.width(6.dp))
        // The cooldown sentence is dropped for the owner or when cooldownDays is zero or less;
        // with 7 days, a non-owner reads "change it again after 7 days".
        val cooldown = if (isOwner || info.cooldownDays <= 0) {
            "Your old link keeps working for 90 days after a change."
        } else {
            "Your old link keeps working for 90 days. After a change you can change it again after ${info.cooldownDays} days."
        }
        Text(
            cooldown,
            color = Aq.muted,
            style = AqType.rowSubtitle,
        )
    }
}
