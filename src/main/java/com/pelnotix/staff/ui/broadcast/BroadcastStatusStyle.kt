package com.pelnotix.staff.ui.broadcast

import com.pelnotix.staff.ui.theme.AqTone

/** Label and tone shown for a broadcast status. */
internal class BroadcastStatusStyle(val label: String, val tone: AqTone)
