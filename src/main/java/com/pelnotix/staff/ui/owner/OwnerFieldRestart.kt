/*
 * Wraps one ownerCommonContent call as a function of a Composer and an Int, so the same field
 * content can be invoked again with its arguments held fixed. The constructor stores the field's
 * value, callbacks, text, keyboard and icon settings plus three Int values, and invoke passes them
 * through unchanged, adding the composer and changed values it receives.
 */
package com.pelnotix.staff.ui.owner

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Fields are read only in invoke, so each instance acts as a snapshot of the arguments given at
 * construction.
 */
class OwnerFieldRestart(
    private val value: String,
    private val onValueChange: (String) -> Unit,
    private val label: String,
    private val modifier: Modifier,
    private val enabled: Boolean,
    private val minLines: Int,
    private val maxLines: Int,
    private val placeholder: String,
    private val supportingText: String,
    private val isError: Boolean,
    private val keyboardType: KeyboardType,
    private val imeAction: ImeAction,
    private val capitalization: KeyboardCapitalization,
    private val onTrailingClick: (() -> Unit)?,
    private val visualTransformation: VisualTransformation,
    private val trailingIcon: (@Composable () -> Unit)?,
    private val iconResId: Int?,
    private val icon: ImageVector?,
    private val contentDescription: String?,
    private val bits1: Int,
    private val bits2: Int,
    private val bits3: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // Argument order must match ownerCommonContent's parameters exactly, since many
        // neighbouring ones share a type and a swap would still compile.
        ownerCommonContent(
            value,
            onValueChange,
            label,
            modifier,
            enabled,
            minLines,
            maxLines,
            placeholder,
            supportingText,
            isError,
            keyboardType,
            imeAction,
            capitalization,
            onTrailingClick,
            visualTransformation,
            trailingIcon,
            iconResId,
            icon,
            contentDescription,
            bits1,
            bits2,
            bits3,
            composer,
            changed,
        )
    }
}
