/*
 * Immutable snapshot of the business-creation screen: form input, busy flag, per-field and general
 * errors, and the created result.
 */
package com.pelnotix.staff.ui.admin

import com.pelnotix.staff.data.PlatformBusiness

data class AdminCreateState(
    val form: AdminCreateForm = AdminCreateForm(),
    val busy: Boolean = false,
    val fieldErrors: Map<String, String> = emptyMap(),
    val error: String? = null,
    val created: PlatformBusiness? = null,
    val createdPassword: String? = null,
)
