package com.pelnotix.staff.ui.groupchat

/**
 * আমরা যা বদলাবো — শুধু বদলানো field-গুলো non-null থাকে, বাকিগুলো null।
 */
data class GroupPrivacyChange(
    val preset: String? = null,
    val membersVisible: Boolean? = null,
    val sendPolicy: String? = null,
    val joinApproval: Boolean? = null,
    val inviteEnabled: Boolean? = null,
    val historyVisible: Boolean? = null,
)
