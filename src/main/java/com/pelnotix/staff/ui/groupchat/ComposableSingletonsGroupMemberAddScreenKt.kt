package com.pelnotix.staff.ui.groupchat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.ui.theme.AqSkeletonList

// Static composable lambdas of the member add screen; each skips recomposition when its inputs are unchanged.
object `ComposableSingletons$GroupMemberAddScreenKt` {
    internal val lambda_1: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(851364437, false, { it: LazyItemScope, composer: Composer, i: Int ->
        if ((i and 17) != 16 || !composer.skipping) {
            // Passes 7 and 46.dp, where the info pages pass 8/42.dp and 6/36.dp. All arguments are
            // constants, so one shared instance suffices.
            AqSkeletonList(7, null, 46.dp, 0L, composer, 390, 10)
        } else {
            composer.skipToGroupEnd()
        }
    }) as Function3<LazyItemScope, Composer, Int, Unit>
}
