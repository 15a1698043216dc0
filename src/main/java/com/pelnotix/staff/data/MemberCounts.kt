/*
 * Holds member counts by role; from accepts a null JSON object and then gives zero for every
 * count.
 */
package com.pelnotix.staff.data

import org.json.JSONObject

data class MemberCounts(val total: Int, val admins: Int, val staff: Int, val customers: Int) {
    companion object {
        fun from(o: JSONObject?) = MemberCounts(
            total = o?.int("total") ?: 0, admins = o?.int("admins") ?: 0,
            staff = o?.int("staff") ?: 0, customers = o?.int("customers") ?: 0
        )
    }
}
