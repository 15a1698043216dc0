/*
 * Holds one immutable snapshot of the add-members sheet: the group summary, the customer and staff
 * candidate lists with their paging, loading and error flags, the ids already in the group, and
 * the queued selection. `isMember` checks a pick against the id set for its kind, and `isSelected`
 * matches a pick by key. `room` is the number of slots left after counting both current members
 * and queued picks.
 */
package com.pelnotix.staff.ui.groupchat

/**
 * The default `groupId` of 0 means no group is bound yet, and `loading` starts true so the sheet
 * shows a loading state before the first group load finishes.
 */
data class GroupMemberAddState(
    val groupId: Long = 0,
    val loading: Boolean = true,
    val error: String? = null,
    /** Whether the viewer may add members to this group. */
    val canAdd: Boolean = false,
    val groupName: String = "",
    val membersCount: Int = 0,
    val maxMembers: Int = 256,
    val tab: String = "customers",          // "customers" | "staff"
    val query: String = "",
    val customers: List<GroupMemberPick> = emptyList(),
    val customersPage: Int = 1,
    val customersMore: Boolean = false,
    val customersLoading: Boolean = false,
    val customersError: String? = null,
    val staff: List<GroupMemberPick> = emptyList(),
    val staffLoading: Boolean = false,
    val staffError: String? = null,
    val existingUsers: Set<Long> = emptySet(),
    val existingCustomers: Set<Long> = emptySet(),
    val selected: List<GroupMemberPick> = emptyList(),
    val adding: Boolean = false,
    val gone: String? = null,
) {
    /** Already in this group. */
    fun isMember(p: GroupMemberPick) = if (p.kind == "user") p.id in existingUsers else p.id in existingCustomers

    /**
     * Matches on key rather than id, so a staff user and a customer that share a raw id are never
     * mistaken for each other.
     */
    fun isSelected(p: GroupMemberPick) = selected.any { it.key == p.key }

    /** Slots left — selected count counts against the cap client-side. */
    val room: Int get() = (maxMembers - membersCount - selected.size).coerceAtLeast(0)
}
