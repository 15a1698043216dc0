package com.pelnotix.staff.ui.groupnew

/**
 * Ключ, заголовок и описание пресета группы.
 */
internal class NewGroupPresetText(val key: String, val title: String, val description: String)
