/*
 * Lays out the action area of an update card in a column: a primary download or install button
 * only when a newer release is known, a check-for-updates button, and a row that opens the install
 * help page in the browser. Every label, enabled and loading state is read from the view model's
 * UpdateUiState, and each action goes to the view model or ShellIntents. Both primary buttons set
 * installTried before calling the view model.
 */
package com.pelnotix.staff.ui.updates

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.data.Links
import com.pelnotix.staff.data.Release
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.AqListRow
import com.pelnotix.staff.ui.theme.AqPrimaryButton
import com.pelnotix.staff.ui.theme.AqSecondaryButton
import com.pelnotix.staff.util.ShellIntents

/**
 * Holds the inputs Content needs; st and installTried are Compose state, so reading st.value
 * inside Content recomposes it when the state changes.
 */
internal class UpdatesCardContent(
    private val newer: Boolean,
    private val release: Release?,
    private val vm: UpdateViewModel,
    private val st: State<UpdateUiState>,
    private val ctx: Context,
    private val installTried: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        if (newer && release != null) {
            // Install now appears only once a file is downloaded and no download is running;
            // otherwise the download button shows, spinning and disabled while a download runs.
            if (st.value.downloaded != null && !st.value.downloading) {
                AqPrimaryButton(
                    text = "Install now",
                    onClick = {
                        installTried.value = true
                        vm.installNow()
                    },
                    icon = AqIcons3.Download,
                    modifier = Modifier.fillMaxWidth(),
                )
            } else {
                AqPrimaryButton(
                    text = "Download and install",
                    onClick = {
                        installTried.value = true
                        vm.startDownload()
                    },
                    icon = AqIcons3.Download,
                    loading = st.value.downloading,
                    enabled = !st.value.downloading,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Spacer(Modifier.height(10.dp))
        }

        // Disabled during a download as well as a check, and onClick also tests checking, so a
        // click while a check runs starts nothing.
        AqSecondaryButton(
            text = if (st.value.checking) "Checking…" else "Check for updates",
            onClick = { if (!st.value.checking) vm.check(auto = false) },
            icon = AqIcons3.Refresh,
            loading = st.value.checking,
            enabled = !st.value.checking && !st.value.downloading,
            modifier = Modifier.fillMaxWidth(),
        )

        Spacer(Modifier.height(6.dp))
        AqListRow(
            icon = AqIcons3.Info,
            title = "Install help",
            subtitle = "Step-by-step guide in your browser",
            onClick = { ShellIntents.openUrl(ctx, Links.installHelp) },
        )
    }
}
