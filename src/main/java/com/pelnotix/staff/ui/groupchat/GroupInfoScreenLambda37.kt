package com.pelnotix.staff.ui.groupchat

import androidx.compose.runtime.MutableState
import com.pelnotix.staff.data.GroupInfo
import com.pelnotix.staff.data.GroupViewer
import com.pelnotix.staff.ui.main.ChatNav

/**
 * Callback that passes the captured group, viewer, navigation, id and state to
 * [groupInfoScreenLambda37].
 */
internal class GroupInfoScreenLambda37(
    private val info: GroupInfo, private val viewer: GroupViewer, private val nav: ChatNav, private val groupId: Long, private val state: MutableState<GroupComment?>,
) : Function0<Unit> {
    /**
     * Takes no arguments of its own. Every call forwards the same five captured values.
     */
    override fun invoke() {
        // The MutableState is the same object that was captured, so writes made through it are
        // visible to its other holders.
        groupInfoScreenLambda37(info, viewer, nav, groupId, state)
    }
}
