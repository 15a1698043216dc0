/*
 * Draws a message's document attachment as a fixed-width chat row. Name, extension, size and type
 * label come from the message's media payload, with local fallbacks when it is absent. The tile
 * colours come from fileToneOf, keyed by extension unless the bubble is the user's own. Upload
 * state, then the caller's progress value, choose what the right-hand slot shows. Taps and long
 * presses reach the caller's latest callbacks through remembered state.
 */
package com.pelnotix.staff.ui.thread

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.pelnotix.staff.media.FileUtil
import com.pelnotix.staff.data.Message
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqType

/** Tile colours of a file type: the tile fill and the glyph ink. */
private class FileTone(val bg: Color, val fg: Color)

/** Per-extension tile tint; own bubbles always use a translucent own-bubble tint. */
@Composable
private fun fileToneOf(ext: String?, isOwn: Boolean): FileTone =
    when {
        /**
         * The own-bubble check comes first, so an own PDF gets the same translucent tile as an own
         * ZIP; the extension only matters for incoming bubbles.
         */
        isOwn -> FileTone(Aq.onBubbleOwn.copy(alpha = 0.18f), Aq.onBubbleOwn)
        else -> when (ext?.lowercase()) {
            "pdf" -> FileTone(Aq.dangerTint, Aq.dangerText)
            "doc", "docx", "txt" -> FileTone(Aq.infoTint, Aq.infoText)
            "zip" -> FileTone(Aq.warningTint, Aq.warningText)
            "xlsx", "xls", "csv" -> FileTone(Aq.successTint, Aq.successText)
            "ppt", "pptx" -> FileTone(Aq.secondaryTint, Aq.secondaryText)
            else -> FileTone(Aq.accentSoft, Aq.accentText)
        }
    }

/**
 * Document bubble body. A compact file row, 200–260dp wide: a type-tinted 44dp tile (`fileText` +
 * a 4-char ext tag), the file name in callout-strong (up to 2 lines, ellipsized), and a meta line
 * (`<size> · <typeLabel>`, or `Sending… · <typeLabel>` while uploading). The name comes from the
 * media payload, falling back to [Message.localFileName]. Far-right affordance: a spinner while
 * uploading or while [progress] is set, otherwise a `download` glyph in a sunken circle. Tap opens
 * the file, long-press calls [onLong].
 */
@Composable
fun FileBubble(
    m: Message,
    isOwn: Boolean,
    progress: Float?,
    onOpen: () -> Unit,
    onLong: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val doc = m.media
    // Without media the name falls back to the local file name, then to the literal "Document", so
    // the row always has a label.
    val name = doc?.name ?: m.localFileName ?: "Document"
    // The extension from the media payload wins; otherwise it is derived from whichever name was
    // chosen above.
    val ext = doc?.ext ?: FileUtil.extOf(name)
    val tone = fileToneOf(ext, isOwn)
    val typeLabel = FileUtil.typeLabel(ext)
    // A missing media payload is passed on as a size of 0L.
    val size = FileUtil.sizeLabel(doc?.size ?: 0L)
    // If sizeLabel returns an empty string, meta is just the type label, with no dangling
    // separator.
    val meta = if (size.isEmpty()) typeLabel else "$size · $typeLabel"
    val fg = if (isOwn) Aq.onBubbleOwn else Aq.bubbleInText
    val metaTint = if (isOwn) Aq.bubbleOwnTime else Aq.muted
    // A row counts as uploading only when its id is negative and it is either pending or reported
    // queued by threadIsQueued; a positive id never shows the upload spinner.
    val isUploading = m.id < 0 && (m.isPending || threadIsQueued(m))

    // These holders let the gesture block, which restarts only when m.id changes, still call the
    // newest onOpen and onLong lambdas after recomposition.
    val onOpenState = rememberUpdatedState(onOpen)
    val onLongState = rememberUpdatedState(onLong)

    Row(
        modifier = modifier
            .widthIn(min = 200.dp, max = 260.dp)
            .clip(AqShapes.tile)
            .pointerInput(m.id) {
                // Keyed on m.id, this gesture coroutine keeps running across recompositions, which
                // is why it reads the callbacks through the holders.
                detectTapGestures(
                    onTap = { onOpenState.value() },
                    onLongPress = { onLongState.value() },
                )
            }
            .semantics {
                // The spoken description always uses meta, even while the visible subtitle reads
                // "Sending…".
                contentDescription = "Document $name, $meta"
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Type-tinted 44dp tile — `fileText` glyph over a 4-char ext tag.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(AqShapes.tile)
                .background(tone.bg),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(
                    AqIcons3.fileText,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = tone.fg,
                )
                // The tag is the upper-cased extension cut to four characters, so "docx" shows
                // "DOCX", "markdown" shows "MARK", and an empty extension shows "FILE".
                Text(
                    text = ext.uppercase().take(4).ifEmpty { "FILE" },
                    style = AqType.tag,
                    color = tone.fg,
                    maxLines = 1,
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        // The fixed parts take 44 + 12 + 8 + 36 = 100dp, so inside the 200–260dp clamp this
        // weighted column gets 100–160dp, and long names wrap and ellipsize instead of pushing the
        // right-hand slot off the row.
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
            Text(
                text = name,
                style = AqType.calloutStrong,
                color = fg,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // While uploading, the size is replaced by "Sending…", but the type label stays.
            Text(
                text = if (isUploading) "Sending… · $typeLabel" else meta,
                style = AqType.rowSubtitle,
                color = metaTint,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(8.dp))
        // Far-right affordance — a spinner while uploading or fetching, otherwise a sunken
        // download circle.
        Box(modifier = Modifier.size(36.dp), contentAlignment = Alignment.Center) {
            // The branch order matters: an upload spinner wins even when progress is also set, so
            // a caller's progress is shown only for rows that are not uploading.
            when {
                isUploading -> {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        strokeWidth = 2.dp,
                        color = fg,
                    )
                }
                // A non-negative value draws a determinate ring, so 0.4f fills 40% of it over the
                // track colour.
                progress != null && progress >= 0f -> {
                    CircularProgressIndicator(
                        progress = { progress },
                        modifier = Modifier.size(24.dp),
                        strokeWidth = 2.5.dp,
                        color = if (isOwn) Aq.onBubbleOwn else Aq.accent,
                        trackColor = if (isOwn) Aq.onBubbleOwn.copy(alpha = 0.25f) else Aq.accentSoft,
                    )
                }
                // Any negative non-null value, such as -1f, lands here and draws an indeterminate
                // spinner.
                progress != null -> {
                    // In-flight with no determinate value.
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        strokeWidth = 2.5.dp,
                        color = if (isOwn) Aq.onBubbleOwn else Aq.accent,
                    )
                }
                else -> {
                    // With no upload and a null progress, the slot falls back to the download
                    // glyph, and the row tap is still handled by onOpen.
                    Box(
                        modifier = Modifier
                            .size(32.dp)
                            .clip(CircleShape)
                            .background(if (isOwn) Aq.onBubbleOwn.copy(alpha = 0.16f) else Aq.surfaceSunken),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            AqIcons3.download,
                            contentDescription = "Download",
                            modifier = Modifier.size(18.dp),
                            tint = fg,
                        )
                    }
                }
            }
        }
    }
}
