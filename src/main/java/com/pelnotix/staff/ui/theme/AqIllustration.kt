/*
 * Lists fourteen illustrations: empty states, offline, three privacy kinds and four onboarding
 * steps.
 */
package com.pelnotix.staff.ui.theme

enum class AqIllustration {
  EmptyChats,
  EmptyGroups,
  EmptySearch,
  EmptyReviews,
  EmptyReports,
  Offline,
  EmptyStarred,
  PrivacyGroup,
  PrivacyPrivate,
  PrivacyChannel,
  Onboarding1,
  Onboarding2,
  Onboarding3,
  Onboarding4,
}
