/*
 * Builds the copy, share and open actions for the staff member's chat link and hands them, with
 * the user's name, avatar and online flag, to LinkHeroCard. Copy puts the URL on the clipboard,
 * gives a confirm haptic and shows a snackbar. Share sends a text naming the business. Open
 * launches the website's my-link page and reports when no browser can handle it.
 */
package com.pelnotix.staff.ui.link

import android.content.Context
import android.view.View
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.pelnotix.staff.data.LinkData
import com.pelnotix.staff.data.Links
import com.pelnotix.staff.data.User
import com.pelnotix.staff.ui.theme.AqHaptics
import com.pelnotix.staff.util.ShellIntents
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LinkHeroSection(
    data: LinkData,
    user: User?,
    clipboard: ClipboardManager,
    view: View,
    scope: CoroutineScope,
    ctx: Context,
    business: String?,
    state: State<LinkUiState>,
    host: SnackbarHostState,
) {
    val onCopy = remember(clipboard, data, view, scope) {
        {
            clipboard.setText(AnnotatedString(data.url))
            AqHaptics.confirm(view)
            scope.launch { showLinkCopiedSnackbar(host) }
            Unit
        }
    }
    val onShare = remember(ctx, business, data) {
        {
            ShellIntents.shareText(
                ctx,
                "Chat with $business here: ${data.url}",
                "Share your chat link",
            )
            Unit
        }
    }
    val onOpen = remember(ctx, scope) {
        {
            // openUrl returning false is the only case that shows a snackbar here.
            if (!ShellIntents.openUrl(ctx, "${Links.website}/staff/my-link")) {
                scope.launch { showBrowserMissingSnackbar(host) }
            }
            Unit
        }
    }
    // The open action is wired to the QR button. A null user gives an empty name and seed 0.
    LinkHeroCard(
        url = data.url,
        name = user?.name.orEmpty(),
        avatarUrl = user?.avatarUrl,
        seed = user?.id ?: 0L,
        online = state.value.online,
        onCopy = onCopy,
        onShare = onShare,
        onQr = onOpen,
    )
}
