/*
 * Wraps the view model's add call as a plain no-argument callback.
 */
package com.pelnotix.staff.ui.groupchat

private class AddMembersAction(private val viewModel: GroupMemberAddViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.add()
    }
}
