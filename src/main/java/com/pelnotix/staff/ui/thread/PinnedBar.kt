package com.pelnotix.staff.ui.thread

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.data.PinRef
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqIconButton
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.theme.aqGlass

/**
 * Pinned-message banner: a segmented vertical rail on the left that fills the
 * segment of the active pin, a "Pinned message" line with an "N of M" suffix
 * when there are several pins, and a single-line preview (with a per-type
 * emoji when there is no text) followed by the sender.
 */
@Composable
fun PinnedBar(
    pins: List<PinRef>,
    /** 0-based index of the pin shown now. */
    index: Int,
    onOpen: (PinRef) -> Unit,
    modifier: Modifier = Modifier,
    /** When set, the trailing button unpins the shown message; otherwise it jumps to it. */
    onUnpin: ((PinRef) -> Unit)? = null,
) {
    // With no pins nothing is drawn; this also keeps floorMod from dividing by zero.
    if (pins.isEmpty()) return
    // floorMod wraps any index into range, negatives included: with 3 pins, index -1 gives 2 and
    // index 5 gives 2, so callers can step past either end and cycle.
    val i = Math.floorMod(index, pins.size)
    val pin = pins[i]
    // A blank cleaned name becomes null so the " — " separator is left out.
    val sender = threadCleanName(pin.senderName).ifBlank { null }
    val body = pin.preview.ifBlank {
        when (pin.type) { "image" -> "📷 Photo"; "voice" -> "🎤 Voice message"; "file" -> "📄 Document"; else -> "Message" }
    }

    // Tapping the banner jumps to the pinned message.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .aqGlass(topBorder = false, bottomBorder = true)
            .clickable(onClickLabel = "Show the pinned message") { onOpen(pin) }
            .heightIn(min = 52.dp)
            .padding(start = 14.dp, top = 6.dp, end = 4.dp, bottom = 6.dp)
            .semantics(mergeDescendants = true) {
                // Only the preview is announced; the sender and the "N of M" count are not.
                contentDescription = "Pinned message: $body"
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Segmented rail, one segment per pin — the segment for the active pin is filled.
        Column(
            modifier = Modifier.height(36.dp).width(3.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Each segment gets an equal weighted share of the 36dp rail after the 2dp gaps: 3
            // pins give (36 − 2·2) / 3 ≈ 10.7dp each.
            for (k in pins.indices) {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .clip(AqShapes.pill)
                        .background(if (k == i) Aq.accent else Aq.accent.copy(alpha = 0.3f)),
                )
            }
        }
        Spacer(Modifier.width(10.dp))

        // Weight 1 makes the text take only the leftover width, so the trailing button keeps its
        // space and the preview line ellipsizes instead.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Pinned message", color = Aq.accentText, style = AqType.subhead, maxLines = 1)
                if (pins.size > 1) {
                    // The 0-based index is shown 1-based.
                    Text("  ${i + 1} of ${pins.size}", color = Aq.muted, style = AqType.caption, maxLines = 1)
                }
            }
            val line = buildString {
                append(body)
                if (sender != null) {
                    append(" — ")
                    append(sender)
                }
            }
            Text(line, color = Aq.text, style = AqType.callout, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }

        Box(contentAlignment = Alignment.Center) {
            if (onUnpin != null) {
                AqIconButton(AqIcons3.pinOff, "Unpin this message", { onUnpin(pin) }, tint = Aq.muted)
            } else {
                // Same jump as tapping the banner, with no content description of its own.
                AqIconButton(AqIcons3.pin, null, { onOpen(pin) }, tint = Aq.muted)
            }
        }
    }
}
