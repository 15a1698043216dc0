package com.pelnotix.staff.ui.search

import com.pelnotix.staff.data.SearchHit

/** No content type for message hits. */
internal object NoSearchHitContentType : (SearchHit) -> Any? {

    /**
     * Returning null puts every hit row in one shared reuse pool.
     */
    override fun invoke(hit: SearchHit): Any? = null
}
