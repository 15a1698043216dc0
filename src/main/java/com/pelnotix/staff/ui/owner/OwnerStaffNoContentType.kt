/*
 * A content type function that returns null for any value.
 */
package com.pelnotix.staff.ui.owner

object OwnerStaffNoContentType :
    (Any?) -> Nothing? { override fun invoke(value: Any?): Nothing? = null }
