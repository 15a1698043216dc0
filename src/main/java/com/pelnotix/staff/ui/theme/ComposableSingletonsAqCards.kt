package com.pelnotix.staff.ui.theme

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Hoisted Composable function value for the card row scopes (empty trailing content).
 */
internal val aqCardsLambda1: @Composable RowScope.() -> Unit = { }
