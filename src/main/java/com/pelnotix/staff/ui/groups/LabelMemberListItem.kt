/*
 * Renders one member row of a lazy list: it reads the row at the given index from the captured
 * list, wraps it in a Box layout node whose modifier animates the item's placement, and composes
 * LabelMemberRow inside that node. Two click actions are kept in composition slots, one that opens
 * a chat and one that removes the member, and each is rebuilt only when its key inputs change.
 * Every replace group, node and source marker opened here must be closed in reverse order, or the
 * composer's slot table falls out of step with the layout tree.
 */
package com.pelnotix.staff.ui.groups

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxScopeInstance
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.currentCompositeKeyHash
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import com.pelnotix.staff.data.CustomerRow
import kotlinx.coroutines.CoroutineScope

/**
 * Everything in the constructor is captured once per instance; only itemScope and index arrive per
 * call, so the skip check below looks at those two alone.
 */
class LabelMemberListItem(
    private val items: List<CustomerRow>,
    private val last: Int,
    private val onOpenChat: (CustomerRow) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val host: SnackbarHostState,
    private val removingDelegate: MutableState<Boolean>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        `$composer`: Composer,
        `$changed`: Int
    ) {
        // Shadows the parameter so that bits learned from the composer can be added before the
        // skip decision.
        var `$changed` = `$changed`
        sourceInformation(`$composer`, "C188@8866L26:LazyDsl.kt#428nma")
        // When the caller left the itemScope bits blank, the composer is asked: 0x4 records a
        // changed value, 0x2 the same value as last time.
        if ((`$changed` and 0x6) == 0) {
            `$changed` = `$changed` or
                    (if (`$composer`.changed(itemScope)) 0x4 else 0x2)
        }
        // Same for index in the 0x30 bits, with 0x20 for changed and 0x10 for unchanged.
        if ((`$changed` and 0x30) == 0) {
            `$changed` = `$changed` or
                    (if (`$composer`.changed(index)) 0x20 else 0x10)
        }
        // The body is skipped only when the masked bits equal 0x92 and the composer allows
        // skipping; a new items list or new callbacks alone do not force this item to recompose.
        if ((`$changed` and 0x93) == 0x92 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1091073711,
                    `$changed`,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)"
                )
            }
            // An index outside items throws here, so the list passed in must match the item count
            // the lazy list was given.
            val row: CustomerRow = items.get(index)
            `$composer`.startReplaceGroup(-837601874)
            // animateItem is an extension on LazyItemScope, which is why the modifier is built
            // inside the item scope.
            val memberModifier: Modifier = with(itemScope) { Modifier.animateItem() }
            // Box(memberModifier) layout node, written out
            sourceInformationMarkerStart(`$composer`, 733328855, "CC(Box)P(2,1,3)72@3384L130:Box.kt#2w3rfo")
            // Top-start alignment, with false for the flag that controls propagating minimum
            // constraints to the content.
            val measurePolicy: MeasurePolicy = maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
            sourceInformationMarkerStart(
                `$composer`,
                -1323940314,
                "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh"
            )
            val keyHash: Int = currentCompositeKeyHash
            val localMap: CompositionLocalMap = `$composer`.currentCompositionLocalMap
            val materialized: Modifier = `$composer`.materializeModifier(memberModifier)
            val factory: () -> ComposeUiNode = ComposeUiNode.Constructor
            sourceInformationMarkerStart(
                `$composer`,
                -692256719,
                "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp"
            )
            // The node below is a ComposeUiNode, so a composer without an applier is rejected
            // before any node is created.
            if (`$composer`.applier !is Applier<*>) {
                invalidApplier()
            }
            `$composer`.startReusableNode()
            // A new node is built on first insertion; on recomposition the existing node is reused
            // and only its properties are updated.
            if (`$composer`.inserting) {
                `$composer`.createNode(factory)
            } else {
                `$composer`.useNode()
            }
            val updater = Updater<ComposeUiNode>(`$composer`)
            updater.set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
            updater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
            val setKeyHash = ComposeUiNode.SetCompositeKeyHash
            // The key hash is written to the node only on insertion or when it differs from the
            // value remembered last time, which avoids a redundant apply on every pass.
            if (`$composer`.inserting || `$composer`.rememberedValue() != keyHash) {
                `$composer`.updateRememberedValue(keyHash)
                `$composer`.apply(keyHash, setKeyHash)
            }
            updater.set(materialized, ComposeUiNode.SetModifier)
            sourceInformationMarkerStart(`$composer`, -2146769399, "C73@3429L9:Box.kt#2w3rfo")
            val boxScope: BoxScope = BoxScopeInstance
            // With last 4, indices 0 to 3 get a divider and index 4 does not, since the divider is
            // drawn only for indices below last.
            val shape: Shape = labelGroupedShape(index, last)
            val divider: Boolean = index < last
            `$composer`.startReplaceGroup(-367026001)
            // The open action is rebuilt when the row, onOpenChat or coroutineScope changes; host
            // is not a key, so a different host alone keeps the earlier action.
            val openInvalid: Boolean = `$composer`.changedInstance(row) or
                    `$composer`.changed(onOpenChat) or
                    `$composer`.changedInstance(coroutineScope)
            var openCached: Any? = `$composer`.rememberedValue()
            if (openInvalid || openCached === Composer.Empty) {
                val created: Any = LabelMemberOpenChatAction(
                    row,
                    onOpenChat,
                    coroutineScope,
                    host
                )
                `$composer`.updateRememberedValue(created)
                openCached = created
            }
            // The cast holds because this group's slot only ever stores the action created just
            // above.
            val onOpen: Function0<Unit> = openCached as Function0<Unit>
            `$composer`.endReplaceGroup()
            `$composer`.startReplaceGroup(-367008973)
            // Only the row is a key for the remove action; removingDelegate is handed in when the
            // action is built and is not compared afterwards.
            val removeInvalid: Boolean =
                `$composer`.changedInstance(row)
            val removeCached: Any? = `$composer`.rememberedValue()
            val onRemove: Function0<Unit>
            if (removeInvalid || removeCached === Composer.Empty) {
                val created: Any = LabelMemberRemoveAction(row, removingDelegate)
                `$composer`.updateRememberedValue(created)
                onRemove = created as Function0<Unit>
            } else {
                onRemove = removeCached as Function0<Unit>
            }
            `$composer`.endReplaceGroup()
            LabelMemberRow(
                row,
                shape,
                divider,
                onOpen,
                onRemove,
                `$composer`,
                0
            )
            // Closes the Box content marker before endNode, then the remaining three markers,
            // matching the four starts above in reverse order.
            sourceInformationMarkerEnd(`$composer`)
            `$composer`.endNode()
            sourceInformationMarkerEnd(`$composer`)
            sourceInformationMarkerEnd(`$composer`)
            sourceInformationMarkerEnd(`$composer`)
            // Ends the replace group opened right after the row was read.
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
