/*
 * Adapts a per-item content type function to an index lookup; an index outside the list throws.
 */
package com.pelnotix.staff.ui.groupchat

internal class GroupMemberAddContentType(
    private val contentType: (GroupMemberPick) -> Any?,
    private val items: List<GroupMemberPick>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
