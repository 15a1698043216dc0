/*
 * Shows a centered waiting view for a call being set up, stacking an avatar, the optional peer
 * name, a status title and a spinner over the hero gradient.
 */
package com.pelnotix.staff.call

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.theme.AqAvatar
import com.pelnotix.staff.ui.theme.aqHeroGradient

@Composable
fun CallLoadingScreen(title: String, name: String, avatarColor: Long) {
    Box(
        modifier = Modifier.fillMaxSize().aqHeroGradient(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // Blank or whitespace-only names fall back to "?" for the avatar, so the 96 dp avatar
            // always appears.
            AqAvatar(null, name.ifBlank { "?" }, avatarColor, 96.dp, onHero = true)
            Spacer(Modifier.height(20.dp))
            // A blank name skips this row and its 6 dp gap, so the title sits 20 dp below the
            // avatar.
            if (name.isNotBlank()) {
                Text(name, style = AqType.title, color = Aq.onHero,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center)
                Spacer(Modifier.height(6.dp))
            }
            // Unlike the name, the title has no line limit, so a long title wraps onto every line
            // it needs.
            Text(title, style = AqType.callout, color = Aq.onHeroMuted,
                textAlign = TextAlign.Center)
            Spacer(Modifier.height(28.dp))
            // The indicator is indeterminate, with no progress value, and spins while this screen
            // is shown.
            CircularProgressIndicator(
                strokeWidth = 2.dp, modifier = Modifier.size(28.dp), color = Aq.onHero,
            )
        }
    }
}
