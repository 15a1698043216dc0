/*
 * Provides three stateless composables for the quick-replies screen. One is a centred spinner with
 * a message, and another is an empty state that hands its text and optional action to the theme's
 * empty state with the chats illustration and a primary-styled button. The third is a muted hint
 * line shown above the list.
 */
package com.pelnotix.staff.ui.quickreplies

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqEmptyState
import com.pelnotix.staff.ui.theme.AqIllustration
import com.pelnotix.staff.ui.theme.AqSpinner
import com.pelnotix.staff.ui.theme.AqType

/** Centred spinner over [message]; [scrollable] lets a pull-to-refresh gesture reach it. */
@Composable
internal fun LoadingScaffold(message: String, modifier: Modifier = Modifier, scrollable: Boolean = true) {
    // The scroll modifier goes before the padding, so the 24 dp padding sits inside the scrolling
    // area. When scrollable is false the column does not scroll.
    Column(
        modifier.then(if (scrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AqSpinner(28.dp)
        Spacer(Modifier.height(12.dp))
        Text(message, color = Aq.muted, style = AqType.callout)
    }
}

/** The quick-replies empty state: [title] over [subtitle], with an optional primary action. */
@Composable
internal fun ShoppyEmptyState(
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) = AqEmptyState(AqIllustration.EmptyChats, title, subtitle, modifier, actionLabel, onAction, actionPrimary = true)

/** One muted line above the list on how the cards work. */
@Composable
internal fun QuickRepliesIntro() {
    // The bottom padding of 10 dp spaces the hint from the first card, and the equal start and end
    // insets keep it aligned.
    Text(
        "Tap a reply to edit it, or open its menu to copy or delete it.",
        color = Aq.textMuted,
        style = AqType.caption,
        modifier = Modifier.padding(start = 4.dp, end = 4.dp, bottom = 10.dp),
    )
}
