package com.pelnotix.staff.ui.groupchat

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Static composable lambdas of the group info screen; each skips recomposition when its inputs are unchanged.
object ComposableSingletonsGroupInfoScreenKt {
    internal val navBarEndSpacer: @Composable LazyItemScope.() -> Unit = {
        // navigationBarsPadding comes first, so the spacer's height is the navigation bar
        // inset plus 8.dp. For example, a 48.dp bar gives 56.dp in all.
        Spacer(Modifier.navigationBarsPadding().height(8.dp))
    }
}
