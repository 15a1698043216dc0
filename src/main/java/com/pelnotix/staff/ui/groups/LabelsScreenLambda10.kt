/*
 * Captures five strings, a flag, composable content, a click callback and a changed value, then on
 * invoke passes them, followed by the composer and int, to labelsScreenLambda.
 */
package com.pelnotix.staff.ui.groups

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

class LabelsScreenLambda10(
    private val first: String,
    private val second: String,
    private val third: String,
    private val fourth: String,
    private val flag: Boolean,
    private val fifth: String,
    private val content: @Composable () -> Unit,
    private val onClick: () -> Unit,
    private val changed: Int,
) : Function2<Composer?, Int, Unit> {
    override fun invoke(composer: Composer?, force: Int) {
        labelsScreenLambda(first, second, third, fourth, flag, fifth, content, onClick, changed, composer, force)
    }
}
