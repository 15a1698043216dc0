package com.pelnotix.staff.ui.owner

/** Default item content type for the subscription list: always null. */
object OwnerSubItemKey : (Any?) -> Any? { override fun invoke(item: Any?): Nothing? = null }
