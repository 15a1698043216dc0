package com.pelnotix.staff.util

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Hands a link or a text to other apps: the browser, or the share sheet. */
object ShellIntents {
    /** Opens [url] in whatever app handles it; false when none can. */
    fun openUrl(ctx: Context, url: String): Boolean = try {
        // NEW_TASK lets a non-Activity context start it.
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (_: Exception) {
        false
    }

    /** Offers [text] to the share sheet under [title]; nothing happens when it can't be shown. */
    fun shareText(ctx: Context, text: String, title: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        try {
            ctx.startActivity(Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {
        }
    }
}
