/*
 * Shows the subscription hero, passing gate through as its forced flag.
 */
package com.pelnotix.staff.ui.subscription

import androidx.compose.runtime.Composable
import com.pelnotix.staff.data.SubscriptionInfo

@Composable
internal fun SubscribeHeroItem(sub: SubscriptionInfo, gate: Boolean) {
    SubscribeHero(sub = sub, forced = gate)
}
