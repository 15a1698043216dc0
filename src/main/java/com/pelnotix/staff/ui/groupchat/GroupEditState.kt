/*
 * Holds one immutable snapshot of the group edit screen: load status, the fetched group and
 * viewer, the typed draft, and busy flags for saving and photo work.
 */
package com.pelnotix.staff.ui.groupchat

import com.pelnotix.staff.data.GroupInfo
import com.pelnotix.staff.data.GroupViewer

data class GroupEditState(
    val groupId: Long = 0,
    val loading: Boolean = true,
    val error: String? = null,

    val group: GroupInfo? = null,
    val viewer: GroupViewer? = null,

    /* The editable draft. */
    val name: String = "",
    val description: String = "",
    val nameError: String? = null,

    val saving: Boolean = false,

    val photoBusy: Boolean = false,
    val localPhoto: String? = null,

    val gone: String? = null,
) {
    /** Whether the viewer may change anything at all. */
    val editable get() = viewer?.can?.editInfo == true
    /**
     * Stays false until a group is loaded. It compares the trimmed draft, and a null description
     * matches an empty one, so a draft of "  " against a null description is not dirty.
     */
    val dirty get() = group != null && (name.trim() != group.name || description.trim() != (group.description ?: ""))
}
