package com.pelnotix.staff.ui.groupchat

import com.pelnotix.staff.data.GroupInfo
import com.pelnotix.staff.data.GroupPrivacy
import com.pelnotix.staff.data.GroupViewer

/**
 * Privacy screen-এর state।
 */
data class GroupPrivacyState(
    val groupId: Long = 0,
    val loading: Boolean = true,
    val error: String? = null,
    val group: GroupInfo? = null,
    /** viewer context; [GroupViewer.can]-এর `editPrivacy` থেকে [editable] ঠিক হয়। */
    val viewer: GroupViewer? = null,
    /** edit হওয়া privacy draft। */
    val draft: GroupPrivacy? = null,
    val saving: Boolean = false,
    val revealAsk: Boolean = false,
    val gone: String? = null,
) {
    /** draft group-এর privacy থেকে আলাদা হলে true; group বা draft না থাকলে false। */
    val dirty: Boolean get() {
        // Without a loaded group or draft nothing can be unsaved, so this reports false.
        val g = group ?: return false
        val d = draft ?: return false
        // Same diff as sending: dirty exactly when a save would carry a change.
        return groupPrivacyDiff(g.privacy, d) != null
    }

    /** viewer-এর `can.editPrivacy` true হলেই edit করা যায়। */
    val editable: Boolean get() = viewer?.can?.editPrivacy == true
}
