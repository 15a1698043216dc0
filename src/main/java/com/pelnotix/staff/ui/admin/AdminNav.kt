package com.pelnotix.staff.ui.admin

/**
 * Where each admin destination goes. Keeps the screens ignorant of navigation.
 */
class AdminNav(
    /** Open a business by its id. */
    val openBusiness: (Long) -> Unit,
    /** Start creating a business. */
    val createBusiness: () -> Unit,
    /** The platform update-history screen. */
    val openReleases: () -> Unit,
    /** Open the platform default settings. */
    val openDefaults: () -> Unit,
    /** Open the platform-wide Announcements editor. */
    val openAnnouncements: () -> Unit,
    /** Open the platform Appearance settings. */
    val openAppearance: () -> Unit,
    /** Go back. */
    val back: () -> Unit,
)
