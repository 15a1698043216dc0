/*
 * Draws one document entry of a gallery list as a clickable card row, picked by index from the
 * shared items list. From the item's media it derives a download URL, a lowercase extension, a
 * display name and a subtitle, then shows a type tile, two text lines and two icon buttons.
 * Opening passes the URL to onOpen, and the chat button passes the message id to onJump.
 */
package com.pelnotix.staff.ui.gallery

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.pelnotix.staff.data.GalleryItem
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqIconButton
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.theme.aqCard
import com.pelnotix.staff.util.Fmt

import java.util.Locale

/**
 * One instance serves every row, and index must lie within items, since items[index] throws
 * otherwise.
 */
internal class GalleryDocListItem(
    private val items: List<GalleryItem>,
    private val onOpen: (String) -> Unit,
    private val onJump: (Long) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val media = item.media
        // Prefer the dedicated download link, fall back to the plain media URL.
        val url = media?.downloadUrl?.takeIf { it.isNotBlank() } ?: media?.url.orEmpty()
        // Uses media.ext when present, otherwise the text after the last dot of the file name, or
        // empty when there is no dot or no media; for example a name "Report.PDF" with no ext
        // yields "pdf".
        val ext = (media?.ext ?: media?.name?.substringAfterLast('.', "").orEmpty())
            .lowercase(Locale.US)
        // Falls back to the item's preview text, then to the literal "Document" when both are
        // blank.
        val name = media?.name?.takeIf { it.isNotBlank() } ?: item.preview.ifBlank { "Document" }
        // Parts are added only when available, so skipped ones leave no stray separator, and with
        // nothing available the subtitle is empty.
        val sub = buildList {
            if (media != null && media.size > 0) add(Fmt.bytes(media.size))
            if (ext.isNotEmpty()) add(ext.uppercase(Locale.US))
            galleryMeta(item).takeIf { it.isNotEmpty() }?.let(::add)
        }.joinToString(" · ")
        with(scope) {
            // The card click and the download button are both disabled for a blank url, so onOpen
            // never receives a blank URL.
            Row(
                Modifier
                    .animateItem()
                    .fillMaxWidth()
                    .padding(bottom = 8.dp)
                    .aqCard(AqShapes.card)
                    .clickable(
                        enabled = url.isNotBlank(),
                        role = Role.Button,
                        onClickLabel = "Download",
                    ) { onOpen(url) }
                    .heightIn(min = 68.dp)
                    .padding(start = 14.dp, top = 10.dp, end = 4.dp, bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The tile label is at most four uppercase extension characters, or null when the
                // extension is empty.
                GalleryTypeTile(
                    ext.takeIf { it.isNotEmpty() }?.take(4)?.uppercase(Locale.US),
                    galleryExtTone(ext),
                )
                Spacer(Modifier.width(12.dp))
                // The weight gives the text column the remaining width, keeping both buttons in
                // view.
                Column(Modifier.weight(1f)) {
                    Text(name, style = AqType.calloutStrong, color = Aq.text, maxLines = 2,
                        overflow = TextOverflow.Ellipsis)
                    Spacer(Modifier.height(2.dp))
                    Text(sub, style = AqType.rowSubtitle, color = Aq.muted, maxLines = 1,
                        overflow = TextOverflow.Ellipsis)
                }
                AqIconButton(
                    AqIcons3.download, "Download $name",
                    onClick = { onOpen(url) }, tint = Aq.accentText,
                    enabled = url.isNotBlank(),
                )
                AqIconButton(AqIcons3.chat, "Show in chat",
                    onClick = { onJump(item.messageId) }, tint = Aq.muted)
            }
        }
    }
}
