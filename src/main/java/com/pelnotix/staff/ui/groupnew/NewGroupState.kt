package com.pelnotix.staff.ui.groupnew

/** Состояние экрана создания группы. */
data class NewGroupState(
    val step: Int = 1,
    val name: String = "",
    val description: String = "",
    val preset: String = "group",
    val joinApproval: Boolean = false,
    val historyVisible: Boolean = true,
    val photoUri: String? = null,
    val creating: Boolean = false,
    val nameError: String? = null,
    val error: String? = null,
    /** Id созданной группы; 0 — группа ещё не создана. */
    val createdId: Long = 0L,
)
