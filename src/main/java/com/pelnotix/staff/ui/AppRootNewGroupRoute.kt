/*
 * Shows the new-group screen and passes ChatNav so the screen drives its own navigation.
 */
package com.pelnotix.staff.ui

import androidx.compose.runtime.Composable
import com.pelnotix.staff.ui.groupnew.NewGroupScreen
import com.pelnotix.staff.ui.main.ChatNav

@Composable
internal fun AppRootNewGroupRoute(chatNav: ChatNav) {
    NewGroupScreen(chatNav = chatNav)
}
