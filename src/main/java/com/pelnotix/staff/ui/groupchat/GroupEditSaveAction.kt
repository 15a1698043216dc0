/*
 * Wraps a receiver as a no-argument function that runs GroupEditViewModel's save.
 */
package com.pelnotix.staff.ui.groupchat

/** Reference to [GroupEditViewModel.save]. */
internal class GroupEditSaveAction(private val receiver: Any) : () -> Unit {
    /**
     * The cast throws ClassCastException if the receiver is not a GroupEditViewModel.
     */
    override fun invoke() {
        (receiver as GroupEditViewModel).save()
    }
}
