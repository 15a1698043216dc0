package com.pelnotix.staff.ui.main

import androidx.compose.runtime.Stable

/** Navigation hooks consumed by the chat flow (group info, media gallery,
 *  new-group picker, and opening links). */
@Stable
class ChatNav(
    val back: () -> Unit,
    val openDirect: (botId: Long, staffId: Long) -> Unit,
    val openGroup: (chatId: Long, myStaffId: Long) -> Unit,
    val openGroupInfo: (chatId: Long) -> Unit,
    val openGroupEdit: (chatId: Long) -> Unit,
    val openGroupPrivacy: (chatId: Long) -> Unit,
    val openGroupInvite: (chatId: Long) -> Unit,
    val openGroupRequests: (chatId: Long) -> Unit,
    val openGroupAddMembers: (chatId: Long) -> Unit,
    val openMedia: (convoId: String, myStaffId: Long) -> Unit,
    val openStarred: (convoId: String, myStaffId: Long) -> Unit,
    val openSearch: () -> Unit,
    val openNewGroup: () -> Unit,
    val openCustomers: () -> Unit,
    val openLabels: () -> Unit,
    val openUrl: (url: String) -> Unit,
    /** Opens the call screen for a chat; [media] selects the call kind. */
    val openCall: (botId: Long, media: String) -> Unit = { _, _ -> },
)
