/*
 * Key function that returns null for every item, so no explicit key is given.
 */
package com.pelnotix.staff.ui.reports

internal object ReportsNullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
