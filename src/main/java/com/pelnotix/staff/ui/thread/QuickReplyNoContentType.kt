package com.pelnotix.staff.ui.thread

// Default content type for the quick reply items: none.
internal object QuickReplyNoContentType : (Any?) -> Any? {
    /**
     * Every item gets null, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
