/*
 * Holds editable subscription settings, keeping amount and day counts as strings.
 */
package com.pelnotix.staff.ui.owner

data class OwnerSubscriptionDraft(
  val enabled: Boolean,
  val amount: String,
  val currency: String,
  val periodDays: String,
  val instructions: String,
  val graceDays: String,
  val reminderDays: String,
)
