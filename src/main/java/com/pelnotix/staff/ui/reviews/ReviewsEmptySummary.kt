/*
 * Builds a rating summary of null, zero and five zero entries.
 */
package com.pelnotix.staff.ui.reviews

import com.pelnotix.staff.data.RatingSummary

internal fun reviewsEmptySummary(): RatingSummary =
    RatingSummary(null, 0, listOf(0, 0, 0, 0, 0))
