package com.pelnotix.staff.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelnotix.staff.ui.main.ChatNav
import kotlinx.coroutines.job

/** A ChatNav for screen tests: each move it is asked for is written into [log] ("direct:chat:message", "group:…", "url:…"). */
fun loggingNav(log: MutableList<String>) = ChatNav(
    back = { log += "back" },
    openDirect = { id, at -> log += "direct:$id:$at" },
    openGroup = { id, at -> log += "group:$id:$at" },
    openGroupInfo = {}, openGroupEdit = {}, openGroupPrivacy = {}, openGroupInvite = {}, openGroupRequests = {},
    openGroupAddMembers = {}, openMedia = { _, _ -> }, openStarred = { _, _ -> }, openSearch = {}, openNewGroup = {},
    openCustomers = {}, openLabels = {},
    openUrl = { log += "url:$it" },
)

/** The coroutines a view model still runs (its realtime collector counts as one). */
fun ViewModel.running() = viewModelScope.coroutineContext.job.children.count()

/** A node whose click action carries [label] (rows that name their tap, not their text). */
fun hasClickLabel(label: String) = SemanticsMatcher("click label $label") { it.config.getOrNull(SemanticsActions.OnClick)?.label == label }
