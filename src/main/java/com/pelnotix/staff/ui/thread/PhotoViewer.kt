/*
 * Shows one image in a full-screen dialog. Coil loads imageUrls into a black box and scales it to
 * fit. A translucent top bar overlays a close button and the title and caption. Both the close
 * button and the dialog's dismiss request call onDismiss.
 */
package com.pelnotix.staff.ui.thread

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.AqIconButton
import com.pelnotix.staff.ui.theme.AqType

/**
 * Full-screen photo on black, fitted to the screen, with a close button and an optional [title]
 * and [caption] over the top. Back or close dismisses it.
 */
@Composable
fun PhotoViewer(imageUrls: String, onDismiss: () -> Unit, caption: String? = null, title: String? = null) {
    // usePlatformDefaultWidth = false lets the dialog span the whole screen instead of the
    // platform's default dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // Declared first in the Box so the bar below draws over it. The description takes a
            // non-null title even when blank, then caption, then "Photo".
            AsyncImage(
                model = imageUrls,
                contentDescription = title ?: caption ?: "Photo",
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize(),
            )
            // statusBarsPadding follows background, so the 45% black tint reaches under the status
            // bar while the controls sit below it.
            Row(
                Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.45f)).statusBarsPadding()
                    .padding(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AqIconButton(AqIcons3.close, "Close", onDismiss, tint = Color.White)
                // The weight gives the text the width left after the close button, so long text
                // ellipsizes.
                Column(Modifier.weight(1f)) {
                    // Null or blank texts are skipped; with neither, the bar holds only the close
                    // button.
                    if (!title.isNullOrBlank()) {
                        Text(title, color = Color.White, style = AqType.headline, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    if (!caption.isNullOrBlank()) {
                        Text(caption, color = Color.White.copy(alpha = 0.8f), style = AqType.caption, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}
