package com.pelnotix.staff.ui.groupchat

/**
 * One person the add-members sheet can add, normalized from either a CustomerRow or a staff
 * roster row. [id] values from different kinds can collide, so [key] ("u<id>"/"c<id>") is the
 * stable identity.
 */
data class GroupMemberPick(
    val kind: String,          // "customer" | "user"
    val id: Long,
    val name: String,
    val avatarUrl: String?,
    val subtitle: String,      // "Customer · Online" / "Staff · Online" …
    val online: Boolean,
    val verified: Boolean,
    val guest: Boolean,
    val blocked: Boolean,
) {
    /** Stable list key — "u<id>"/"c<id>", so the same raw id across kinds never collides. */
    val key: String get() = (if (kind == "user") "u" else "c") + id
}
