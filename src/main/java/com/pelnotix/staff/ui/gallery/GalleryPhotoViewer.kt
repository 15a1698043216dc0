/*
 * Shows one photo full screen in a dialog, with translucent bars laid over the image. The top bar
 * closes the viewer and names the photo, and the bottom bar steps between photos and jumps to the
 * message. The caller owns all navigation: this composable only calls the lambdas it is given, and
 * whether each arrow appears depends only on whether its lambda is null.
 */
package com.pelnotix.staff.ui.gallery

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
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
import com.pelnotix.staff.ui.theme.AqGhostButton
import com.pelnotix.staff.ui.theme.AqIconButton
import com.pelnotix.staff.ui.theme.AqType

/**
 * Full-screen gallery photo on black with a close button, [title] and [caption] over the top, and
 * previous / "Show in chat" / next along the bottom. A null [onPrevious] or [onNext] hides that
 * arrow. Back or close dismisses it.
 */
@Composable
internal fun GalleryPhotoViewer(
    url: String,
    title: String,
    caption: String,
    onDismiss: () -> Unit,
    onJumpToMessage: () -> Unit,
    onPrevious: (() -> Unit)?,
    onNext: (() -> Unit)?,
) {
    // Turning off the platform default width lets the dialog content fill the whole screen instead
    // of the usual narrow dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // Fit scales the whole photo into view, leaving black bands where its aspect ratio
            // differs from the screen; the title doubles as the image's content description.
            AsyncImage(url, title, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            // Box stacks children, so this bar is drawn over the top of the image;
            // statusBarsPadding keeps the buttons clear of the status bar.
            Row(
                Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.45f)).statusBarsPadding().padding(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AqIconButton(AqIcons3.close, "Close", onDismiss, tint = Color.White)
                Column(Modifier.weight(1f)) {
                    Text(title, color = Color.White, style = AqType.headline, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // A blank caption drops the second line, so the title row shrinks to one line.
                    if (caption.isNotBlank()) {
                        Text(caption, color = Color.White.copy(alpha = 0.8f), style = AqType.caption, maxLines = 1)
                    }
                }
            }
            Row(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color.Black.copy(alpha = 0.45f))
                    .navigationBarsPadding().padding(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (onPrevious != null) AqIconButton(AqIcons3.back, "Previous photo", onPrevious, tint = Color.White)
                // The two equal-weight spacers split the free width, so "Show in chat" sits midway
                // between whichever arrows are present, or between the bar edges when both are
                // absent.
                Spacer(Modifier.weight(1f))
                AqGhostButton("Show in chat", onJumpToMessage, icon = AqIcons3.chat, tint = Color.White)
                Spacer(Modifier.weight(1f))
                if (onNext != null) AqIconButton(AqIcons3.arrowRight, "Next photo", onNext, tint = Color.White)
            }
        }
    }
}
