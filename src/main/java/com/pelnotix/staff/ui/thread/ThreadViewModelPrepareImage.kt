/*
 * Prepares an image Uri through ImageUtil; the result can be null.
 */
package com.pelnotix.staff.ui.thread

import android.net.Uri

import com.pelnotix.staff.media.ImageUtil

internal suspend fun ThreadViewModel.prepareImage(uri: Uri): ImageUtil.Prepared? = ImageUtil.prepare(context = app, uri = uri)
