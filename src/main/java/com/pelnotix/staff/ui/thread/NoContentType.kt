package com.pelnotix.staff.ui.thread

/** Default content type: null for every item. */
internal object NoContentType : (Any?) -> Any? {
    /**
     * Every item reports null, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
