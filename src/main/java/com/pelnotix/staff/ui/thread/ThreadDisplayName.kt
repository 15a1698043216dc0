/*
 * Suspends until FileUtil.displayName returns a name for the given uri, then returns that result
 * unchanged.
 */
package com.pelnotix.staff.ui.thread

import android.content.Context
import android.net.Uri
import com.pelnotix.staff.media.FileUtil

suspend fun threadDisplayName(context: Context, uri: Uri): String =
    FileUtil.displayName(context, uri)
