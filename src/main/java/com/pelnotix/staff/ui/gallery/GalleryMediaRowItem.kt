/*
 * Renders one entry of a lazy gallery grid by looking up row i and drawing either a muted section
 * header or a three-column row of square thumbnails. Each cell holds an index into galleryItems,
 * and any slot with no valid index becomes an equal-weight spacer so every column keeps the same
 * width. Tapping a thumbnail plays a haptic tick on the given view and then calls onOpen with that
 * item's index.
 */
package com.pelnotix.staff.ui.gallery

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.pelnotix.staff.data.GalleryItem
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqHaptics
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqType

/** One grid entry: a section header, or a row of up to three thumbnails padded with spacers. */
@Composable
internal fun GalleryMediaRowItem(
    scope: LazyItemScope,
    i: Int,
    rows: List<GalleryGridRow>,
    galleryItems: List<GalleryItem>,
    view: View,
    onOpen: (Int) -> Unit,
) {
    val row = rows[i]
    val header = row.header
    // A non-null header takes the whole entry, so that row's cells are never drawn.
    if (header != null) {
        Text(header,
            Modifier.padding(start = 4.dp, top = 14.dp, bottom = 8.dp),
            color = Aq.textMuted, style = AqType.sectionHeader)
    } else {
        Row(Modifier.fillMaxWidth().padding(bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // There are always three slots, even when cells is shorter: cells [7, 8] gives
            // thumbnails for items 7 and 8 plus one spacer, so a short last row keeps full-row
            // widths.
            for (cell in 0 until 3) {
                val idx = if (cell < row.cells.size) row.cells[cell] else -1
                // Both -1 and an index at or past the end of galleryItems fall to the spacer
                // branch instead of throwing.
                if (idx >= 0 && idx < galleryItems.size) {
                    // An item with no media still gets a tappable cell, with an empty string
                    // passed as the image model.
                    val url = galleryItems[idx].media?.url ?: ""
                    Box(Modifier.weight(1f).aspectRatio(1f)
                        .clip(AqShapes.tag).background(Aq.skeletonBase)
                        .clickable(onClickLabel = "Open photo", role = Role.Button) {
                            // The haptic tick comes before onOpen, which receives the index into
                            // galleryItems, not the cell position.
                            AqHaptics.tick(view); onOpen(idx)
                        }) {
                        AsyncImage(url, "Photo", Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop)
                    }
                } else Spacer(Modifier.weight(1f))
            }
        }
    }
}
