/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.pelnotix.staff.ui.reports

internal class ReportsItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
