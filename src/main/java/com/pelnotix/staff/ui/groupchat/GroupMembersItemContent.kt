/*
 * Draws one member entry of a lazy list as a GroupMemberRow inside an animated, padded card, with
 * the current viewer's key passed along.
 */
package com.pelnotix.staff.ui.groupchat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelnotix.staff.data.GroupViewer
import com.pelnotix.staff.data.MemberRef
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.aqCard

internal class GroupMembersItemContent(
    private val items: List<MemberRef>,
    private val viewer: GroupViewer,
    private val onMember: (MemberRef) -> Unit,
    private val onRemove: (MemberRef) -> Unit,
    private val st: GroupInfoState,
) {
    @Composable
    fun LazyItemScope.Content(i: Int) {
        val ref = items[i]
        Column(Modifier.animateItem().padding(bottom = 6.dp).aqCard(AqShapes.card)) {
            val ck = viewer.key
            GroupMemberRow(
                ref,
                ck,
                { onMember(ref) },
                if (groupInfoCanRemove(viewer, ref)) ({ onRemove(ref) }) else null,
                "m:${ref.key}" in st.busy,
            )
        }
    }
}
