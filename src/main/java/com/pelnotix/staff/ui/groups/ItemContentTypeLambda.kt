/*
 * Maps an item index to a content type, which comes out null for every index.
 */
package com.pelnotix.staff.ui.groups

import kotlin.jvm.internal.Lambda

internal class ItemContentTypeLambda(
    private val items: List<Any?>,
) : Lambda<Any?>(1),
    Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = items[i]?.let { null }
}
