/*
 * Draws the business hero inside a column, between a fixed 56dp top gap and an 18dp bottom gap.
 */
package com.pelnotix.staff.ui.admin

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.data.PlatformBusiness

@Composable
internal fun ColumnScope.AdminBusinessHeroHeader(
    business: PlatformBusiness?,
) {
    Spacer(Modifier.height(56.dp))
    // A null business shows a skeleton in the hero's place, so both gaps and the layout around
    // them stay the same.
    if (business == null) {
        AdminBusinessHeroSkeleton()
    } else {
        AdminBusinessHero(business)
    }
    Spacer(Modifier.height(18.dp))
}
