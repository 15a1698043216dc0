package com.pelnotix.staff.ui.groupnew

/** State for adding members to a group. [roomLeft] is how many more may be added without exceeding
 *  the group's member cap. */
data class GroupAddMembersState(
  val loading: Boolean = true,
  val loadError: String? = null,
  val roomLeft: Int = 0,
  val adding: Boolean = false,
  val error: String? = null,
  val done: Boolean = false,
)
