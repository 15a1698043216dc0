package com.pelnotix.staff.data

/**
 * Social links with the available platforms and the maximum number of links.
 */
data class SocialInfo(
    val links: List<SocialLink>,
    val platforms: List<SocialPlatform>,
    val max: Int,
) {
    /**
     * This fixed list does not depend on any JSON; ids are lowercase keys and names are display
     * labels.
     */
    companion object {
        /** Built-in list of platforms. */
        val DEFAULT_PLATFORMS = listOf(
            SocialPlatform("facebook", "Facebook"),
            SocialPlatform("instagram", "Instagram"),
            SocialPlatform("telegram", "Telegram"),
            SocialPlatform("whatsapp", "WhatsApp"),
            SocialPlatform("tiktok", "TikTok"),
            SocialPlatform("youtube", "YouTube"),
            SocialPlatform("x", "X"),
            SocialPlatform("linkedin", "LinkedIn"),
            SocialPlatform("website", "Website"),
        )
    }
}
