/*
 * Content-type lambda that returns null for any value it receives.
 */
package com.pelnotix.staff.ui.gallery

object GalleryDocListDefaultContentType : (Any?) -> Any? {
  override fun invoke(value: Any?) = null
}
