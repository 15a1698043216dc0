/*
 * Function object that ignores its argument and always returns null.
 */
package com.pelnotix.staff.ui.groupchat

internal object GroupMemberAddNullDefault : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
