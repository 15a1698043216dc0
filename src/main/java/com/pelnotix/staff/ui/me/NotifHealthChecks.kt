/*
 * Renders the notification health checks inside a column. Each CheckResult in state becomes a row,
 * and that row's fix action hands the same result back to the caller. Only the row with id
 * "firebase" can be marked busy while registering. That row also gets an optional registration
 * notice and the last server registration time. Thin dividers separate the rows.
 */
package com.pelnotix.staff.ui.me

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.push.CheckResult
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqNotice
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.util.Fmt

@Composable
internal fun ColumnScope.NotifHealthChecks(
    state: NotifHealthUiState,
    onFix: (CheckResult) -> Unit,
) {
    state.checks.forEachIndexed { idx, chk ->
        // Remembered per-row click handler.
        val rowFix = remember(onFix, chk) { { onFix(chk) } }
        // Busy is true only for the "firebase" row, and only while state.registering is set.
        NotifHealthCheckRow(result = chk, onFix = rowFix, busy = chk.id == "firebase" && state.registering)
        // Inline registration result and last-registered line under the Firebase row.
        if (chk.id == "firebase") {
            // Read once into a local so the null check below smart-casts it to a non-null String.
            val regMsg = state.registerMessage
            if (regMsg != null) {
                Box(modifier = Modifier.padding(start = 58.dp, end = 10.dp, bottom = 8.dp)) {
                    // A warning unless registerOk, then a success.
                    AqNotice(
                        text = regMsg,
                        success = state.registerOk,
                    )
                }
            }
            // A zero or negative lastRegisteredAt hides this line entirely.
            if (state.lastRegisteredAt > 0L) {
                Text(
                    text = "Last registered with the server at ${Fmt.clock(state.lastRegisteredAt)}.",
                    color = Aq.textMuted,
                    style = AqType.caption,
                    modifier = Modifier.padding(start = 58.dp, end = 10.dp, bottom = 8.dp),
                )
            }
        }
        // Every row except the last gets a divider. With three checks, indexes 0 and 1 get one and
        // index 2 gets none.
        if (idx < state.checks.size - 1) {
            Box(
                modifier = Modifier
                    .padding(start = 58.dp)
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(Aq.divider),
            )
        }
    }
}
