package com.pelnotix.staff.data

import org.json.JSONObject

/** Subscription counts by status; missing fields or a null object count as 0. */
data class SubscriptionCounts(val active: Int, val grace: Int, val expired: Int) {
  companion object {
    /**
     * A null object gives all zeros without reading any field.
     */
    fun from(o: JSONObject?) = SubscriptionCounts(
      o?.let { int(it, "active", 0) } ?: 0,
      o?.let { int(it, "grace", 0) } ?: 0,
      o?.let { int(it, "expired", 0) } ?: 0
    )
  }
}
