/*
 * Renders the body of a hero card for the customer chat link in a SlugInfo: a header row, the URL
 * itself, and a row of Copy and Share buttons. The class is a composable lambda over ColumnScope,
 * so it can be passed as column content. The constructor supplies the clipboard, view, coroutine
 * scope, context and snackbar host that the button handlers need. Copy puts the URL on the
 * clipboard, gives haptic feedback and shows a snackbar. Share builds a plain-text send intent
 * with the business name and opens a chooser.
 */
package com.pelnotix.staff.ui.slug

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.data.SlugInfo
import com.pelnotix.staff.getApp
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqHaptics
import com.pelnotix.staff.ui.theme.AqType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeping every dependency as a constructor field lets invoke take only the ColumnScope parameter.
 */
class SlugHeroCardContent(
    private val info: SlugInfo,
    private val clipboard: ClipboardManager,
    private val view: View,
    private val scope: CoroutineScope,
    private val context: Context,
    private val host: SnackbarHostState,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(AqIcons3.link, contentDescription = null, Modifier.size(18.dp), tint = Aq.onHero)
            Spacer(Modifier.width(8.dp))
            Text("Your customer chat link", color = Aq.onHeroMuted, style = AqType.subhead)
        }
        Spacer(Modifier.height(10.dp))
        // Long links are cut off with an ellipsis after three lines.
        Text(info.url, color = Aq.onHero, style = AqType.titleSmall, maxLines = 3, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(16.dp))
        // Both buttons use weight(1f), so they split the row width evenly around the 10.dp gap.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            SlugHeroButton("Copy", AqIcons3.copy, {
                clipboard.setText(AnnotatedString(info.url))
                AqHaptics.confirm(view)
                // showSnackbar is a suspending call, so it is launched in the supplied scope
                // rather than run inside the click handler.
                scope.launch { host.showSnackbar("Link copied") }
            }, Modifier.weight(1f))
            SlugHeroButton("Share", AqIcons3.share, {
                // The business name is read when Share is tapped, so the message uses the current
                // setting.
                val name = context.getApp().store.settings.businessName
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, "Chat with $name here: ${info.url}")
                }
                // No app on this device can take the share, so tell the user instead of crashing.
                try { context.startActivity(Intent.createChooser(send, "Share your chat link")) }
                catch (e: Exception) { scope.launch { host.showSnackbar("Nothing to share with on this phone.") } }
            }, Modifier.weight(1f))
        }
    }
}
