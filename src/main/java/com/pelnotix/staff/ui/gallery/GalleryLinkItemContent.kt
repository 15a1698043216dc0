/*
 * Renders one row of the gallery's link list from the item at the given index. The row shows a
 * type tile, the host, the URL, an optional preview and a meta line. Tapping the card sends the
 * URL to onOpen, and the chat button sends the whole item to onJump. invoke must run inside a lazy
 * list item, with an index that is within items.
 */
package com.pelnotix.staff.ui.gallery

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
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

/** Content of one row in the gallery's link list. */
class GalleryLinkItemContent(
    private val items: List<GalleryItem>,
    private val onOpen: (String) -> Unit,
    private val onJump: (GalleryItem) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws here, so the list's item count must come from this same
        // list.
        val item = items[index]
        // A missing URL becomes empty, which disables the card click below and leaves the URL line
        // blank.
        val url = item.url ?: ""

        // Fall back to the host parsed from the URL when none was sent.
        val host = item.host?.takeIf { it.isNotBlank() } ?: galleryHostOf(url)

        // animateItem is only reachable on the LazyItemScope receiver, hence the with(scope). The
        // 8dp bottom padding comes before aqCard, so it leaves a gap between cards outside the
        // tappable area. The last padding applies inside the card and the click target.
        Row(
            modifier = with(scope) { Modifier.animateItem() }
                .fillMaxWidth()
                .padding(bottom = 8.dp)
                .aqCard(AqShapes.card)
                .clickable(
                    enabled = url.isNotBlank(),
                    onClickLabel = "Open link",
                    role = Role.Button,
                    onClick = { onOpen(url) },
                )
                .heightIn(min = 72.dp)
                .padding(start = 14.dp, top = 12.dp, end = 4.dp, bottom = 12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            GalleryTypeTile(null, 0)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // The title reads "Link" only when both the sent host and the one parsed from the
                // URL are blank.
                Text(
                    text = host.ifBlank { "Link" },
                    color = Aq.text,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = AqType.calloutStrong,
                )
                Text(
                    text = url,
                    color = Aq.link,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = AqType.rowSubtitle,
                )
                // Trimming hides whitespace-only previews and lets a preview that is the URL plus
                // spaces count as equal to it.
                val preview = item.preview.trim()
                // Only show the preview when it adds something beyond the URL itself.
                if (preview.isNotEmpty() && preview != url) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = preview,
                        color = Aq.muted,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = AqType.callout,
                    )
                }
                Spacer(Modifier.height(4.dp))
                Text(
                    text = galleryMeta(item),
                    color = Aq.textMuted,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = AqType.caption,
                )
            }
            // The chat button gets the item rather than the URL, so it still works on rows whose
            // card click is disabled.
            AqIconButton(AqIcons3.chat, "Show in chat", { onJump(item) }, tint = Aq.muted)
        }
    }
}
