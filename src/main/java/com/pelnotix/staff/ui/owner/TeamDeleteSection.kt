/*
 * Draws the delete-team block: a heading, a note on what deletion leaves alone, and a danger
 * button. The button only sets showDelete to true, so the actual delete depends on code that
 * watches that flag.
 */
package com.pelnotix.staff.ui.owner

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqType

@Composable
internal fun ColumnScope.TeamDeleteSection(
    showDelete: MutableState<Boolean>,
    st: State<TeamEditState>,
) {
    Text("Delete this team", color = Aq.text, style = AqType.headline)
    Spacer(Modifier.height(4.dp))
    Text(
        "Only the team is removed. Staff accounts, customers and chats stay as they are.",
        color = Aq.muted, style = AqType.callout,
    )
    Spacer(Modifier.height(14.dp))
    // The lambda is remembered once so it keeps the same identity across recompositions, and it
    // writes to the MutableState itself.
    val onDelete = remember { { showDelete.value = true } }
    OwnerDangerButton("Delete team", onDelete, enabled = !st.value.deleting && !st.value.saving)
}
