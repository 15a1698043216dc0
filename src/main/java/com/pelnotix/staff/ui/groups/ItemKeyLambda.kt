/*
 * Adapts a two-argument key function into a one-argument one by reading the item at the given
 * index and passing both to it.
 */
package com.pelnotix.staff.ui.groups

import kotlin.jvm.internal.Lambda

internal class ItemKeyLambda(
    private val key: Function2<Int, Any?, Any>,
    private val items: List<Any?>,
) : Lambda<Any>(1),
    Function1<Int, Any> {
    override fun invoke(i: Int): Any = key.invoke(i, items[i])
}
