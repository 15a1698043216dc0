package com.pelnotix.staff.ui.groupchat

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqSectionHeader
import com.pelnotix.staff.ui.theme.AqType

// Static composable lambdas of the group privacy screen; each skips recomposition when its inputs are unchanged.
object `ComposableSingletons$GroupPrivacyScreenKt` {
    /**
     * lambda_1 and lambda_3 differ only in the title. Each object val is built once and reused on
     * every composition.
     */
    internal val lambda_1: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-792570278, false, { it: LazyItemScope, composer: Composer, i: Int ->
        if ((i and 17) != 16 || !composer.skipping) {
            AqSectionHeader("Group type", null, null, null, 4.dp, composer, 24582, 14)
        } else {
            composer.skipToGroupEnd()
        }
    }) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_2: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(1769483646, false, { it: LazyItemScope, composer: Composer, i: Int ->
        if ((i and 17) != 16 || !composer.skipping) {
            // The 4.dp start padding matches the 4.dp passed to both section headers. Change them
            // together to keep the left edge consistent.
            Text("Custom: your own mix of the settings below.", Modifier.padding(start = 4.dp, bottom = 6.dp), Aq.muted, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, AqType.rowSubtitle, composer, 54, 1572864, 65528);
        } else {
            composer.skipToGroupEnd();
        }
    }) as Function3<LazyItemScope, Composer, Int, Unit>;

    internal val lambda_3: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(1353996187, false, { it: LazyItemScope, composer: Composer, i: Int ->
        if ((i and 17) != 16 || !composer.skipping) {
            // This header passes the same 4.dp as the "Group type" header, so the two stay
            // aligned.
            AqSectionHeader("Settings", null, null, null, 4.dp, composer, 24582, 14)
        } else {
            composer.skipToGroupEnd();
        }
    }) as Function3<LazyItemScope, Composer, Int, Unit>;
}
