/*
 * Renders two rows of the Me screen as a composable ColumnScope content function. The version row
 * only sets showWhatsNew to true, and the update row hands its taps to onOpenUpdates.
 */
package com.pelnotix.staff.ui.me

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.AqTone

/**
 * App-version and update rows. [onOpenUpdates] is run by the update row;
 * [showWhatsNew] opens the version's highlights.
 */
internal class UpdateRowsContent(
    private val updateAvailable: Boolean,
    private val updateVersion: String?,
    private val onOpenUpdates: () -> Unit,
    private val showWhatsNew: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        with(scope) {
            MeRow(
                AqIcons3.info,
                "Pelnotix Staff 3.3.9",
                onClick = { showWhatsNew.value = true },
                subtitle = "Build 9 · See what's new",
                tone = AqTone.Neutral,
            )
            MeDivider()
            // The Accent tone, the dot and the New tag appear only while updateAvailable is true.
            // Otherwise the row uses the Success tone and has no tag.
            MeRow(
                AqIcons3.download,
                "App update",
                onClick = onOpenUpdates,
                subtitle = when {
                    // The order of the branches matters. With no update, updateVersion is ignored.
                    // With an update, a null or blank version such as "" falls through to the
                    // generic text, while any other value v gives "Version v is ready".
                    !updateAvailable -> "You have the latest version"
                    !updateVersion.isNullOrBlank() -> "Version $updateVersion is ready"
                    else -> "A new version is ready"
                },
                tone = if (updateAvailable) AqTone.Accent else AqTone.Success,
                dot = updateAvailable,
                tag = if (updateAvailable) "New" else null,
                tagTone = AqTone.Accent,
            )
        }
    }
}
