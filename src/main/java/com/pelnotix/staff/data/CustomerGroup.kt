package com.pelnotix.staff.data

import org.json.JSONObject

/** A customer group; [color] defaults to the first of [SWATCHES]. */
data class CustomerGroup(
    val id: Long,
    val name: String,
    val color: String,
    val customersCount: Int,
) {
    companion object {
        // Colours offered for groups.
        val SWATCHES = listOf(
            "#0E7A6D", "#2F80D1", "#6C4CC9", "#D64F8E",
            "#E8772E", "#C8402F", "#B08A00", "#4A5B5C",
        )

        /**
         * The fallback colour is SWATCHES' first entry written out, so reordering SWATCHES does
         * not change this default.
         */
        fun from(o: JSONObject) = CustomerGroup(
            id = o.long("id"),
            name = o.str("name").orEmpty(),
            color = o.str("color") ?: "#0E7A6D",
            customersCount = o.int("customers_count"),
        )
    }
}
