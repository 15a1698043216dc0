/*
 * Ignores its argument and returns null for every item.
 */
package com.pelnotix.staff.ui.thread

private object ForwardSheetItemNoKey : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
