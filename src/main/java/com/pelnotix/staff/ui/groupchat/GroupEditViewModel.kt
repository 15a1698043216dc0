package com.pelnotix.staff.ui.groupchat

/**
 * Length limits for the name and description drafts.
 */
const val GROUP_EDIT_NAME_MAX = 60
const val GROUP_EDIT_DESC_MAX = 500
