/*
 * Key function that ignores its argument and always returns null.
 */
package com.pelnotix.staff.ui.groupchat

object GroupMembersDefaultKey : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? = null
}
