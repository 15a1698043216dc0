/*
 * Adapts a per-item key function to the index-based key a lazy list expects.
 */
package com.pelnotix.staff.ui.groupchat

internal class GroupMemberAddItemKey(
    private val key: (GroupMemberPick) -> Any,
    private val items: List<GroupMemberPick>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
