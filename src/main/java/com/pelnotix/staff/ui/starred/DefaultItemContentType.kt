/*
 * Content-type function that ignores its item and always returns null.
 */
package com.pelnotix.staff.ui.starred

private object DefaultItemContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
