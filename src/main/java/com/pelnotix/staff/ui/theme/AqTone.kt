package com.pelnotix.staff.ui.theme

/** Semantic tone. */
enum class AqTone { Accent, Success, Warning, Danger, Info, Neutral, Secondary }
