package com.pelnotix.staff.ui.groupchat

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.ui.theme.AqIllustration
import com.pelnotix.staff.ui.theme.AqEmptyState
import com.pelnotix.staff.ui.theme.AqSkeletonList

// Static composable lambdas of the group info pages; each skips recomposition when its inputs are unchanged.
object `ComposableSingletons$GroupInfoPagesKt` {
    /**
     * The body runs unless the masked flags equal 16 and the composer is skipping. Otherwise
     * skipToGroupEnd passes the whole group.
     */
    internal val lambda_1: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(409341681, false, { it: LazyItemScope, composer: Composer, i: Int ->
        if ((i and 17) != 16 || !composer.skipping) {
            // lambda_3 calls the same list with 6 and 36.dp in place of 8 and 42.dp. Each instance
            // is fixed, so the values cannot vary per call.
            AqSkeletonList(8, null, 42.dp, 0L, composer, 390, 10)
        } else {
            composer.skipToGroupEnd()
        }
    }) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_2: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(1652580001, false, { it: LazyItemScope, composer: Composer, i: Int ->
        if ((i and 17) != 16 || !composer.skipping) {
            // The two-letter minimum appears only in this text; nothing in this lambda enforces
            // it.
            AqEmptyState(AqIllustration.EmptySearch, "Search this group", "Type at least two letters of a word, a name or a file name.", Modifier.padding(top = 24.dp), null, null, false, composer, 3510, 112)
        } else {
            composer.skipToGroupEnd()
        }
    }) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_3: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(968634328, false, { it: LazyItemScope, composer: Composer, i: Int ->
        if ((i and 17) != 16 || !composer.skipping) {
            AqSkeletonList(6, null, 36.dp, 0L, composer, 390, 10)
        } else {
            composer.skipToGroupEnd()
        }
    }) as Function3<LazyItemScope, Composer, Int, Unit>
}
