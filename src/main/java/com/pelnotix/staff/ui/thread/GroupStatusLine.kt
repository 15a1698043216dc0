/*
 * Renders the single status line under a group thread's title, choosing between an unavailable
 * notice, a typing indicator and the group's privacy line.
 */
package com.pelnotix.staff.ui.thread

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import com.pelnotix.staff.data.GroupInfo
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqPrivacyLine
import com.pelnotix.staff.ui.theme.AqType

@Composable
internal fun GroupStatusLine(gone: String?, typingText: String?, g: GroupInfo?) {
    // Branches are tested in order, so a non-null gone hides both typing and privacy; when all
    // three arguments are null nothing is drawn.
    when {
        gone != null ->
            Text("Not available", color = Aq.muted, maxLines = 1, style = AqType.threadStatus)
        // A live typing indicator takes priority over the privacy line.
        typingText != null ->
            Text(typingText, color = Aq.accentText, overflow = TextOverflow.Ellipsis, maxLines = 1, style = AqType.threadStatus)
        g != null ->
            AqPrivacyLine(groupThreadPrivacyText(g), g.privacy.membersVisible, g.privacy.adminsOnly, onHero = Aq.heroHeaders)
    }
}
