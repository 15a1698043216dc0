/*
 * Holds one staff entry's profile, rating and open-chat count, with no JSON parsing.
 */
package com.pelnotix.staff.data

data class TopStaff(
    val id: Long,
    val name: String,
    val avatarUrl: String?,
    val verified: Boolean,
    val ratingAvg: Double?,
    val ratingCount: Int,
    val openChats: Int
)
