/*
 * Renders one staff row, chosen from items by index, and opens its detail by row id.
 */
package com.pelnotix.staff.ui.owner

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelnotix.staff.data.StaffRow

@Composable
internal fun LazyItemScope.OwnerStaffRowItem(
    items: List<StaffRow>,
    index: Int,
    onOpenDetail: (Long) -> Unit,
) {
    // index must lie within items, or this throws.
    val row = items[index]
    OwnerStaffListRow(row, { onOpenDetail(row.id) }, Modifier.animateItem())
}
