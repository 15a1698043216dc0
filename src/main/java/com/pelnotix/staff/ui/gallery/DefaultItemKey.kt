package com.pelnotix.staff.ui.gallery

/** The default content type for list items: none for every row. */
object DefaultItemContentType : (Any?) -> Any? {
    /**
     * A null content type puts every row in one shared reuse group.
     */
    override fun invoke(item: Any?): Any? = null
}
