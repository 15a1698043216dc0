package com.pelnotix.staff.ui.groupchat

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.pelnotix.staff.data.GroupInfo
import com.pelnotix.staff.data.GroupViewer

/**
 * Holds the arguments captured from the enclosing composable. When invoked, it passes
 * them to [groupInfoScreenLambda4] together with the composer and the flags.
 */
internal class GroupInfoScreenLambda4(
    private val state: GroupInfoState, private val info: GroupInfo, private val viewer: GroupViewer, private val groupId: Long, private val onRefresh: () -> Unit, private val onMessage: () -> Unit, private val onOpenMedia: () -> Unit, private val onActionError: (String) -> Unit, private val onComposeComment: (String) -> Unit, private val onOpenStarred: () -> Unit, private val modifier: Modifier,
    private val `$changed`: Int,
    private val `$changed1`: Int,
) : Function2<Composer?, Int, Unit> {
    override fun invoke(composer: Composer?, flags: Int) {
        // Positional call. onRefresh, onMessage, onOpenMedia and onOpenStarred share a type, as do
        // onActionError and onComposeComment, so reordering them compiles yet misroutes events.
        // The masks are forwarded unchanged.
        groupInfoScreenLambda4(state, info, viewer, groupId, onRefresh, onMessage, onOpenMedia, onActionError, onComposeComment, onOpenStarred, modifier,
            `$changed`, `$changed1`, composer, flags)
    }
}
