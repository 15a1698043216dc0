package com.pelnotix.staff.ui.main

import androidx.compose.ui.graphics.vector.ImageVector

/** One bottom-bar tab of the shell: its id (a TAB_ constant), label and icon. */
class ShellTab(val id: String, val label: String, val icon: ImageVector)
