package com.pelnotix.staff.ui.subscription

import com.pelnotix.staff.ui.theme.AqTone

/**
 * Label and tone for a status badge.
 */
class SubscribeStatusTag(val label: String, val tone: AqTone)
