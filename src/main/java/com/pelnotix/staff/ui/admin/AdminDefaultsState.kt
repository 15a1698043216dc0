/*
 * Defaults-screen state: starts loading and keeps a PlatformDefaults value beside its editable
 * draft, plus saving flag and errors.
 */
package com.pelnotix.staff.ui.admin

import com.pelnotix.staff.data.PlatformDefaults

data class AdminDefaultsState(
    val loading: Boolean = true,
    val error: String? = null,
    val saved: PlatformDefaults? = null,
    val draft: AdminDefaultsDraft? = null,
    val saving: Boolean = false,
    val formError: String? = null,
    val fieldErrors: Map<String, String> = emptyMap(),
)
