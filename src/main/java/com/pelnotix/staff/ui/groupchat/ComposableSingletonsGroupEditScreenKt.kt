package com.pelnotix.staff.ui.groupchat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.AqTone

// Static composable lambdas of the group edit screen; each skips recomposition when its inputs are unchanged.
object ComposableSingletonsGroupEditScreenKt {
    internal val lambda_1: @Composable ColumnScope.() -> Unit = {
        // Every argument is a constant, so one shared instance serves every caller. Editing
        // this text changes it everywhere this lambda is used.
        GroupInfoRow(AqIcons3.lock, "Only group admins can edit", null, subtitle = "You can see the group info but not change it.", tone = AqTone.Neutral)
    }
}
