package com.pelnotix.staff.ui.groupchat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.AqTone

// Static composable lambdas of the group edit screen; each skips recomposition when its inputs are unchanged.
object `ComposableSingletons$GroupEditScreenKt` {
    /**
     * The body runs unless the masked flags equal 16 and the composer reports skipping. Otherwise
     * skipToGroupEnd passes over the group, so the slot table stays in step.
     */
    internal val lambda_1: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(2047847853, false, { it: ColumnScope, composer: Composer, i: Int ->
        if ((i and 17) != 16 || !composer.skipping) {
            // Every argument is a constant, so one shared instance serves every caller. Editing
            // this text changes it everywhere this lambda is used.
            GroupInfoRow(AqIcons3.lock, "Only group admins can edit", null, null, "You can see the group info but not change it.", AqTone.Neutral, 0L, false, null, composer, 221616, 456)
        } else {
            composer.skipToGroupEnd()
        }
    }) as Function3<ColumnScope, Composer, Int, Unit>
}
