package com.pelnotix.staff.ui.search

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqType

/** Section header above the chat results. */
internal val SearchChatsHeader: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Chats", modifier = Modifier.padding(start = (4).dp, top = (4).dp, bottom = (8).dp), color = Aq.textMuted, style = AqType.sectionHeader)
}
