package com.pelnotix.staff.ui

/**
 * Process-wide flag for whether the shell's boot state has been shown; it lives as long as the process.
 */
internal object ShellBoot {
    @Volatile
    var shown = false
}
