package com.pelnotix.staff.ui.admin

/** Input of the create-business form. */
data class AdminCreateForm(
    val businessName: String = "",
    val ownerName: String = "",
    val email: String = "",
    val password: String = "",
)
