package com.pelnotix.staff.ui.groupnew

/**
 * Any kind other than "staff" counts as customer, both here and in the key.
 */
data class Participant(
    val kind: String,
    val id: Long,
    val name: String,
    val avatarUrl: String?,
    val subtitle: String,
    val online: Boolean,
    val verified: Boolean,
    val guest: Boolean,
) {
    // Prefixed by kind so staff and customer ids never collide.
    val key: String get() = (if (kind == "staff") "s" else "c") + id
    val isStaff get() = kind == "staff"
}
