/*
 * Looks up the member at an index and returns the content type the supplied function gives it.
 */
package com.pelnotix.staff.ui.groupchat

import com.pelnotix.staff.data.MemberRef

internal class GroupMembersContentType(
    private val contentType: (MemberRef) -> Any?,
    private val items: List<MemberRef>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
