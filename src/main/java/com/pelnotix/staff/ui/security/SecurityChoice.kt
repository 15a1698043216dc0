package com.pelnotix.staff.ui.security

/** One selectable timeout: [seconds] with its display [label]. */
class SecurityChoice(val seconds: Int, val label: String)
