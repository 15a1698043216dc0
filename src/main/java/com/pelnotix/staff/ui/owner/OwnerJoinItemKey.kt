package com.pelnotix.staff.ui.owner

/** Default item content type for the join request list: always null. */
object OwnerJoinItemKey : (Any?) -> Any? { override fun invoke(item: Any?): Nothing? = null }
