/*
 * Content-type function that returns null for every item it is given.
 */
package com.pelnotix.staff.ui.customers

object NoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
