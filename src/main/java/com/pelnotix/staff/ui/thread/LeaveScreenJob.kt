/*
 * Asks FileUtil to delete the chat files keyed by "g" plus the model's group id.
 */
package com.pelnotix.staff.ui.thread

import com.pelnotix.staff.App
import com.pelnotix.staff.media.FileUtil

class LeaveScreenJob(private val ctx: App, private val model: GroupThreadViewModel) {
    suspend fun run() {
        FileUtil.deleteChatFiles(ctx, "g" + model.groupId)
    }
}
