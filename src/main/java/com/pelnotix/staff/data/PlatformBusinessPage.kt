/*
 * Builds one page of the business directory from JSON by mapping each businesses entry through
 * PlatformBusiness.from, and keeps has_more beside the list.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

/** Paged envelope: `businesses[]` + `has_more`. */
data class PlatformBusinessPage(
    val businesses: List<PlatformBusiness>,
    val hasMore: Boolean,
) {
    companion object {
        fun from(o: JSONObject): PlatformBusinessPage = PlatformBusinessPage(
            businesses = o.arr("businesses").mapObjects { PlatformBusiness.from(it) },
            hasMore = o.bool("has_more"),
        )
    }
}
