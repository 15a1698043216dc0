/*
 * A key function that ignores its item and returns null for every one.
 */
package com.pelnotix.staff.ui.admin

private object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
