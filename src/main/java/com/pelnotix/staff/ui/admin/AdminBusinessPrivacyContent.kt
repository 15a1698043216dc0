/*
 * Renders one business's chat-privacy controls: a switch bound to chatPrivacy, a fixed
 * explanation, and an optional last-changed line. The switch only reports the requested value
 * through onChatPrivacy. Its shown state changes once the caller passes a business with updated
 * chatPrivacy. Meanwhile privacyBusy disables it.
 */
package com.pelnotix.staff.ui.admin

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.data.PlatformBusiness
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqSwitchRow
import com.pelnotix.staff.ui.theme.AqType

// Staff-chat privacy switch with its explanation, shown inside the business card.
@Composable
internal fun ColumnScope.AdminBusinessPrivacyContent(
    business: PlatformBusiness,
    onChatPrivacy: (Boolean) -> Unit,
    privacyBusy: Boolean,
) {
    val owner = business.chatPrivacy
    // Checked and subtitle both read chatPrivacy, so they cannot disagree; true gives the "On"
    // subtitle and false the "Off" one.
    AqSwitchRow(label = "Private staff chats", checked = owner, onCheckedChange = { onChatPrivacy(it) },
        subtitle = if (business.chatPrivacy) "On · the owner sees only their own chats" else "Off · the owner can read every staff chat",
        enabled = !privacyBusy,
        icon = AqIcons3.lock,
        horizontalPadding = 8.dp)
    Text(
        "Private staff chats: the owner cannot open or search staff conversations, see message previews, media or quoted messages in reports. The owner still sees counts, customers' names, staff, broadcasts and groups they are a member of.",
        Modifier.padding(start = 8.dp, top = 2.dp, end = 8.dp, bottom = 6.dp),
        color = Aq.muted, style = AqType.caption)
    // When privacy last changed; empty when unknown.
    val changed = adminChatPrivacyChanged(business.chatPrivacyChangedAt)
    // An empty value skips the Text entirely, leaving no blank padded row.
    if (changed.isNotEmpty()) Text(changed, Modifier.padding(start = 8.dp, end = 8.dp, bottom = 6.dp),
        color = Aq.textMuted, style = AqType.caption)
}
