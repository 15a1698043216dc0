/*
 * Adapts a per-item content-type function to the index-based lookup that lazy lists use.
 */
package com.pelnotix.staff.ui.reports

internal class ReportsItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
