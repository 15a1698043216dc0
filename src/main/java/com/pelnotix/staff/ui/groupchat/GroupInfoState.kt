package com.pelnotix.staff.ui.groupchat

import com.pelnotix.staff.data.GalleryItem
import com.pelnotix.staff.data.GroupInfo
import com.pelnotix.staff.data.GroupViewer
import com.pelnotix.staff.data.InviteInfo
import com.pelnotix.staff.data.MemberCounts
import com.pelnotix.staff.data.MemberRef
import com.pelnotix.staff.data.Message

/**
 * View state for the group info screen.
 */
data class GroupInfoState(
    val groupId: Long = 0,

    // ── Core data ────────────────────────────────────────────────────────
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val error: String? = null,
    val group: GroupInfo? = null,
    val viewer: GroupViewer? = null,
    val invite: InviteInfo? = null,
    val preview: List<MemberRef> = emptyList(),

    // ── Members ──────────────────────────────────────────────────────────
    val members: List<MemberRef> = emptyList(),
    val membersLoaded: Boolean = false,
    val membersLoading: Boolean = false,
    val membersRefreshing: Boolean = false,
    val membersMore: Boolean = false,
    val membersPage: Int = 1,
    val membersError: String? = null,
    val memberQuery: String = "",
    val counts: MemberCounts? = null,

    // ── Media preview ────────────────────────────────────────────────────
    val mediaPreview: List<GalleryItem> = emptyList(),

    // ── Gone state ───────────────────────────────────────────────────────
    val gone: String? = null,
    val goneName: String = "",
    val busy: Set<String> = emptySet(),

    // ── Pending privacy change ───────────────────────────────────────────
    val revealPending: GroupPrivacyChange? = null,

    // ── Message search ───────────────────────────────────────────────────
    val searchQuery: String = "",
    val searchLoading: Boolean = false,
    val searchDone: Boolean = false,
    val searchResults: List<Message> = emptyList(),
    val searchError: String? = null,

    // ── Visibility ───────────────────────────────────────────────────────
    val hidden: Boolean = false,
) {
    /** Pending join requests this viewer can act on. */
    val pendingRequests: Int
        get() = if (viewer?.can?.approveRequests != true) 0
        else maxOf(group?.pendingRequests ?: 0, viewer.pendingRequests)
}
