package com.pelnotix.staff.ui.groupchat

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Prepares the picked photo off the main thread, then hands it to the view model for upload. */
internal class GroupEditPhotoUploader(
    private val vm: GroupEditViewModel,
    private val ctx: Context,
    private val uri: Uri,
    private val preparing: MutableState<Boolean>,
) {
    suspend fun upload() {
        // Preparing the photo runs on the IO dispatcher. A null result means it failed.
        val file = withContext(Dispatchers.IO) { groupEditPreparePhoto(ctx, uri) }
        // Cleared before either outcome, so the preparing indicator hides on both success and
        // failure.
        preparing.value = false
        if (file == null) vm.photoFailed() else vm.uploadPhoto(file)
    }
}
