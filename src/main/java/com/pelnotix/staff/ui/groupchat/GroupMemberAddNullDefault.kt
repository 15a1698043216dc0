/*
 * Function object that ignores its argument and always returns null.
 */
package com.pelnotix.staff.ui.groupchat

internal object GroupMemberAddNullDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
