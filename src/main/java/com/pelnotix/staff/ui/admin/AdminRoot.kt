package com.pelnotix.staff.ui.admin

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqGlassBottomBar
import com.pelnotix.staff.ui.theme.AqMotion
import com.pelnotix.staff.ui.theme.AqNavItem

/**
 * These strings are the saved tab value, the SaveableStateProvider keys and the bottom-bar item
 * ids, so they must stay distinct and unchanged.
 */
private const val ADMIN_TAB_OVERVIEW = "overview"
private const val ADMIN_TAB_BUSINESSES = "businesses"
private const val ADMIN_TAB_MORE = "more"

/**
 * Platform-admin shell: each tab's Compose tree is retained via [rememberSaveableStateHolder],
 * the tab content fades in on every switch (instant when AqMotion.reduced), and the tabs are
 * selected through [AqGlassBottomBar]. System Back leaves a sub-tab for Overview first.
 */
@Composable
fun AdminRoot(nav: AdminNav, onSignOut: () -> Unit) {
    var tab by rememberSaveable { mutableStateOf(ADMIN_TAB_OVERVIEW) }
    // Keeps each tab's composition (scroll positions, active inner picker) alive while away.
    val holder = rememberSaveableStateHolder()
    // Shell-level ViewModels: one instance for the whole tabbed shell, surviving tab switches.
    val overviewVm: AdminOverviewViewModel = viewModel()
    // Hoisted here so Overview can set the Businesses filter before that screen is composed.
    val businessesVm: AdminBusinessesViewModel = viewModel()

    // System Back returns to Overview from any other tab; on Overview it is not intercepted.
    BackHandler(enabled = tab != ADMIN_TAB_OVERVIEW) { tab = ADMIN_TAB_OVERVIEW }

    // Content alpha: a brief 220ms fade-in pulse on each tab change, snapped to 1f when
    // motion is reduced. Applied via graphicsLayer on the content Box.
    val tabAlpha = remember { Animatable(1f) }
    // Keyed on tab, so a new switch cancels any running fade and restarts it. It also runs on
    // first composition, so the initial tab fades in too. AqMotion.reduced is read only when this
    // restarts.
    LaunchedEffect(tab) {
        if (AqMotion.reduced) {
            tabAlpha.snapTo(1f)
        } else {
            // Starting at 0.35f rather than 0f keeps the new content partly visible for the whole
            // fade.
            tabAlpha.snapTo(0.35f)
            tabAlpha.animateTo(1f, tween(AqMotion.BASE, easing = AqMotion.standard))
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Aq.sand),
    ) {
        // The tab content owns the remaining height above the bottom bar.
        Box(modifier = Modifier.fillMaxWidth().weight(1f).graphicsLayer { alpha = tabAlpha.value }) {
            // Leaving a tab disposes its content, but its saved state stays stored under this key
            // and is restored on return.
            holder.SaveableStateProvider(key = tab) {
                // Overview is the else branch, so any tab value not matched below shows Overview.
                when (tab) {
                    ADMIN_TAB_BUSINESSES -> AdminBusinessesScreen(
                        onOpenBusiness = nav.openBusiness,
                        onCreate = nav.createBusiness,
                        model = businessesVm,
                    )
                    ADMIN_TAB_MORE -> AdminMoreScreen(nav = nav, onSignedOut = onSignOut)
                    else -> AdminOverviewScreen(
                        nav = nav,
                        onOpenBusinesses = { status ->
                            // Opens the Businesses tab filtered by the chosen status.
                            businessesVm.setStatus(status)
                            tab = ADMIN_TAB_BUSINESSES
                        },
                        model = overviewVm,
                    )
                }
            }
        }
        AqGlassBottomBar(
            items = listOf(
                AqNavItem(ADMIN_TAB_OVERVIEW, "Overview", AqIcons3.chart),
                AqNavItem(ADMIN_TAB_BUSINESSES, "Businesses", AdminGlyphs.building),
                AqNavItem(ADMIN_TAB_MORE, "More", AdminGlyphs.grid),
            ),
            selected = tab,
            onSelect = { tab = it },
        )
    }
}
