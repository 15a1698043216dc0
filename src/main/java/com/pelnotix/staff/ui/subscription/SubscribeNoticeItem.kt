package com.pelnotix.staff.ui.subscription

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.ui.theme.AqNotice

/**
 * Inline warning that shows err as given, in the notice's default warning tone.
 */
@Composable
internal fun SubscribeNoticeItem(err: String) {
    AqNotice(
        text = err,
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
    )
}
