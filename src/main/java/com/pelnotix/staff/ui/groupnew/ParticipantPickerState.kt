/*
 * Immutable picker state holding paged customers and staff, each with loading and error fields,
 * plus the current selection, an excluded set and a selection limit.
 */
package com.pelnotix.staff.ui.groupnew

data class ParticipantPickerState(
    val tab: String = "customers",
    val query: String = "",
    val customers: List<Participant> = emptyList(),
    val customersPage: Int = 0,
    val customersMore: Boolean = false,
    val customersLoading: Boolean = true,
    val customersLoadingMore: Boolean = false,
    val customersError: String? = null,
    val staff: List<Participant> = emptyList(),
    val staffLoading: Boolean = true,
    val staffError: String? = null,
    val selected: List<Participant> = emptyList(),
    val excluded: Set<String> = emptySet(),
    val limit: Int = 255,
) {
    /**
     * Matches by key, not equality, so a participant still counts as selected after fields such as
     * online change.
     */
    fun isSelected(p: Participant) = selected.any { it.key == p.key }
}
