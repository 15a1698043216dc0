package com.pelnotix.staff.ui.groupchat

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqSectionHeader
import com.pelnotix.staff.ui.theme.AqType

// Static composable lambdas of the group privacy screen; each skips recomposition when its inputs are unchanged.
object ComposableSingletonsGroupPrivacyScreenKt {
    /**
     * groupTypeHeader and settingsHeader differ only in the title. Each object val is built once and reused on
     * every composition.
     */
    internal val groupTypeHeader: @Composable LazyItemScope.() -> Unit = {
        AqSectionHeader("Group type", horizontalPadding = 4.dp)
    }

    internal val customPresetNote: @Composable LazyItemScope.() -> Unit = {
        // The 4.dp start padding matches the 4.dp passed to both section headers. Change them
        // together to keep the left edge consistent.
        Text("Custom: your own mix of the settings below.", Modifier.padding(start = 4.dp, bottom = 6.dp), Aq.muted, style = AqType.rowSubtitle)
    }

    internal val settingsHeader: @Composable LazyItemScope.() -> Unit = {
        // This header passes the same 4.dp as the "Group type" header, so the two stay
        // aligned.
        AqSectionHeader("Settings", horizontalPadding = 4.dp)
    }
}
