/*
 * Returns the key the supplied function gives the member at the requested list index.
 */
package com.pelnotix.staff.ui.groupchat

import com.pelnotix.staff.data.MemberRef

internal class GroupMembersItemKey(
    private val key: (MemberRef) -> Any,
    private val items: List<MemberRef>,
) : Function1<Int, Any> {
    override fun invoke(it: Int): Any = key(items[it])
}
