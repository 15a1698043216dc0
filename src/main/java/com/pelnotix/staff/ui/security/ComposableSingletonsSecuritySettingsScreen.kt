package com.pelnotix.staff.ui.security

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.AqTone

// Security group content: the phone stays signed in until the user signs out.
internal val signedInOnThisPhone: @Composable ColumnScope.() -> Unit = {
    SecurityInfoRow(
        AqIcons3.shieldCheck,
        AqTone.Success,
        "Signed in on this phone",
        "You stay signed in on this phone until you sign out. Sign out in Me when you hand " +
            "the phone to someone else.",
    )
}
