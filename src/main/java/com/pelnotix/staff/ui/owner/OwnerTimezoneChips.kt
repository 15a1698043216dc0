package com.pelnotix.staff.ui.owner

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.pelnotix.staff.ui.theme.AqFilterChip

/**
 * One chip per selectable timezone; a chip is selected when the draft's timezone, trimmed,
 * equals it. Picking a chip sets that timezone on the draft.
 */
@Composable
internal fun RowScope.OwnerTimezoneChips(d: OwnerSettingsDraft, vm: OwnerSettingsViewModel) {
    for (tz in OWNER_TIMEZONES) {
        // Trimmed so stray spaces still match; a timezone outside the list selects no chip.
        val selected = d.timezone.trim() == tz
        // Keyed on vm and tz so the handler survives recomposition.
        val onClick = remember(vm, tz) {
            { vm.edit { s -> s.copy(timezone = tz) } }
        }
        AqFilterChip(tz, selected, onClick)
    }
}
