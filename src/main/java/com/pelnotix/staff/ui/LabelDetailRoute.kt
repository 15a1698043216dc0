/*
 * Shows one label's detail screen, wiring its back, chat and broadcast actions to navigation.
 */
package com.pelnotix.staff.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pelnotix.staff.ui.groups.LabelDetailScreen

/**
 * For id 42 the broadcast action builds "broadcast/new?groupId=42", using the groupId argument
 * name that BroadcastComposeRoute reads. Chats open through openDirectChat with 0L.
 */
class LabelDetailRoute(private val nav: NavHostController) { @Composable operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) { val id = backStackEntry.longArg("id"); val onBack = remember(nav) { { nav.popBackStack(); Unit } }; val onOpenChat = remember(nav) { { gid: Long -> openDirectChat(nav, gid, 0L) } }; val onBroadcast = remember(nav) { { gid: Long -> go(nav, "broadcast/new?groupId=$gid") } }; LabelDetailScreen(id, onBack, onOpenChat, onBroadcast) } }
