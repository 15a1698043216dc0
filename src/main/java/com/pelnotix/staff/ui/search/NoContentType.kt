/*
 * A shared function object that returns null for every argument it receives.
 */
package com.pelnotix.staff.ui.search

object NoContentType : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
