package com.pelnotix.staff.ui.me

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** One platform/url row in the social links editor; [error] is the row's
 *  validation message (null = fine). */
internal class SocialRow(platform: String, url: String) {
    /**
     * Each field is Compose state, so editing it redraws the row.
     */
    var platform by mutableStateOf(platform)
    var url by mutableStateOf(url)
    var error by mutableStateOf<String?>(null)
}
