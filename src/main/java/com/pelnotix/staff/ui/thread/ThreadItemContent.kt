/*
 * Renders one search-hit row of a lazy list and formats its pieces. ThreadItemContent is called
 * with an index, reads that item as a Message, and lays out the sender name and time above a
 * preview. threadHighlight gives every case-insensitive match of the query in that preview the
 * mark background, and tapping the row passes the message to onPick.
 */
package com.pelnotix.staff.ui.thread

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.pelnotix.staff.data.Message
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.util.Fmt

/** A thread hit row: who + time, a 3-line preview, and tap-to-reveal in the chat. */
internal class ThreadItemContent(
    private val items: List<Any>,
    private val onPick: (Message) -> Unit,
    private val q: String,
    private val mark: Color,
    private val who: (Message) -> String,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every index this is called for must hold a Message in items, or the cast throws
        // ClassCastException.
        val m = items[index] as Message
        // Keyed on onPick and m, so the click lambda is reused across recompositions and rebuilt
        // only when either changes.
        val click = remember(onPick, m) { { onPick(m) } }
        Column(
            Modifier.fillMaxWidth().clickable(onClickLabel = "Show in chat", onClick = click)
                .padding(horizontal = 16.dp, vertical = 10.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the name the width the stamp leaves free, so a long name
                // ellipsizes while the stamp stays whole.
                Text(
                    who(m), style = AqType.subhead, color = Aq.accentText,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    threadStamp(m), style = AqType.caption, color = Aq.muted,
                    maxLines = 1,
                )
            }
            Text(
                threadHighlight(threadMessagePreview(m), q, mark),
                style = AqType.callout, color = Aq.text,
                maxLines = 3, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 3.dp),
            )
        }
        // A 1dp divider inset 16dp from the start edge, emitted after the column in the same item.
        Box(Modifier.fillMaxWidth().padding(start = 16.dp).height(1.dp).background(Aq.divider))
    }
}

/** A hit's time: "Today · 14:05", "12 Mar · 09:30"; empty when the message has no time. */
internal fun threadStamp(m: Message): String =
    if (m.createdMs > 0L) "${Fmt.dayLabel(m.createdMs)} · ${Fmt.clock(m.createdMs)}" else ""

/** [text] with every case-insensitive match of the trimmed [q] on a [mark] background. */
internal fun threadHighlight(text: String, q: String, mark: Color): AnnotatedString = buildAnnotatedString {
    // The whole text is appended first so that the style ranges below index into it.
    append(text)
    val needle = q.trim()
    // Without this check an empty needle would make indexOf return i forever and the loop would
    // never end.
    if (needle.isEmpty()) return@buildAnnotatedString
    var i = text.indexOf(needle, ignoreCase = true)
    while (i >= 0) {
        addStyle(SpanStyle(background = mark), i, i + needle.length)
        // Searching resumes after the match, so matches never overlap: "aaaa" with q "aa" marks
        // 0..2 and 2..4.
        i = text.indexOf(needle, i + needle.length, ignoreCase = true)
    }
}
