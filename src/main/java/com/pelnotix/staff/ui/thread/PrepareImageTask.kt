/*
 * Prepares a picked image uri through ImageUtil; the result may be null.
 */
package com.pelnotix.staff.ui.thread

import android.net.Uri
import com.pelnotix.staff.media.ImageUtil

class PrepareImageTask(private val model: GroupThreadViewModel, private val uri: Uri) {
    suspend fun run(): ImageUtil.Prepared? = ImageUtil.prepare(model.app, uri)
}
