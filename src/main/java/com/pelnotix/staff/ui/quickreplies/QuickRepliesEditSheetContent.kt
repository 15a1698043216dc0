/*
 * Draws a read-only preview of the text being edited, styled as the user's own message bubble. It
 * extends BoxWithConstraintsScope so it can read maxWidth and size the bubble against the space it
 * is given.
 */
package com.pelnotix.staff.ui.quickreplies

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.theme.aqBubble

internal class QuickRepliesEditSheetContent(
    private val text: MutableState<String>,
) {
    @Composable
    fun BoxWithConstraintsScope.invoke() {
        // The bubble is at most 85% of the available width, so with maxWidth of 400.dp it stops at
        // 340.dp. The text shown is trimmed and cut to six lines with an ellipsis. The style comes
        // from AqType.forText, which is given the untrimmed value with AqType.bubble as its base.
        Column(
            modifier = Modifier.widthIn(max = maxWidth * 0.85f).aqBubble(true, true),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = {
                Text(
                    text = text.value.trim(),
                    color = Aq.onBubbleOwn,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 6,
                    style =
                        AqType.forText(
                            text.value,
                            AqType.bubble,
                        ),
                )
            },
        )
    }
}
