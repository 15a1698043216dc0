/*
 * Compose screen for viewing and editing a group's name, photo and description, driven entirely by
 * a GroupEditViewModel whose state flow picks the gone, error, loading or form layout. Text edits,
 * saving, photo upload and photo removal are passed on to the view model, and its toasts and saved
 * flows feed a snackbar and the back navigation. A picked photo is first turned into a square JPEG
 * file by groupEditPreparePhoto on the IO dispatcher. Only after that is the file handed to the
 * view model, and a local prepBusy flag covers the gap until the upload state takes over.
 */
package com.pelnotix.staff.ui.groupchat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.pelnotix.staff.media.ImageUtil
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqDialog
import com.pelnotix.staff.ui.theme.AqElevation
import com.pelnotix.staff.ui.theme.AqGhostButton
import com.pelnotix.staff.ui.theme.AqGroupAvatar
import com.pelnotix.staff.ui.theme.AqPrimaryButton
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqSkeletonList
import com.pelnotix.staff.ui.theme.AqSnackbarHost
import com.pelnotix.staff.ui.theme.AqTextField
import com.pelnotix.staff.ui.theme.AqTopBar
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.theme.aqShadow
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Group edit screen.
 *
 * Edits the group name, photo and description. Users who can't edit see the fields read-only and
 * get no Save action; a group that is gone shows the gone-state instead.
 */
@Composable
fun GroupEditScreen(
    groupId: Long,
    onBack: () -> Unit,
) {
    // Keying the view model by group id gives each group its own instance within the same owner,
    // so edits to one group never show up on another.
    val vm: GroupEditViewModel = viewModel(key = "group-edit-$groupId")
    // Collection pauses while the lifecycle is below STARTED, so state emitted in the background
    // is only read once the screen is visible again.
    val state by vm.state.collectAsStateWithLifecycle()
    // Runs again only when groupId changes, not on every recomposition.
    LaunchedEffect(groupId) { vm.bind(groupId) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    var confirmRemove by remember { mutableStateOf(false) }
    var prepBusy by remember { mutableStateOf(false) }

    // showSnackbar suspends until the current snackbar is dismissed, so toasts are shown one after
    // another in emission order rather than replacing each other.
    LaunchedEffect(vm) { vm.toasts.collect { snackbar.showSnackbar(it) } }
    // Every emission on saved leaves the screen, so a successful save both closes the screen and
    // ends this collector.
    LaunchedEffect(vm) { vm.saved.collect { onBack() } }

    // Picked photos are prepared as a square file before being handed to the view model.
    val pickPhoto = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) {
            // Set before the coroutine starts, so the overlay appears and the photo controls lock
            // at once, before the blocking preparation has begun.
            prepBusy = true
            scope.launch {
                // Preparation decodes, crops and writes files, so it runs on the IO dispatcher to
                // keep the UI thread free.
                val file = withContext(Dispatchers.IO) { groupEditPreparePhoto(context, uri) }
                // Cleared on every outcome before the result is handed on. If the screen leaves
                // the composition, the scope is cancelled and the view model is not called.
                prepBusy = false
                if (file != null) {
                    vm.uploadPhoto(file)
                } else {
                    vm.photoFailed()
                }
            }
        }
    }

    // The picker, tile and ghost button all start picking through this function, so a failure to
    // launch goes to photoFailed in one place instead of crashing.
    fun launchPhotoPicker() {
        try {
            pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        } catch (_: Exception) {
            vm.photoFailed()
        }
    }

    // The outer Box lets the snackbar host and the remove dialog draw on top of the content
    // column.
    Box(Modifier.fillMaxSize().background(Aq.sand)) {
        Column(Modifier.fillMaxSize()) {
            AqTopBar(
                title = "Edit group",
                onBack = onBack,
                actions = {
                    // Save is hidden for users who can't edit.
                    if (state.editable && state.group != null) {
                        // Enabled only when there are unsaved changes and the name is not blank.
                        // For example, a name of three spaces keeps Save disabled even though the
                        // field has changed.
                        AqPrimaryButton(
                            text = "Save",
                            onClick = vm::save,
                            enabled = state.dirty && state.name.isNotBlank(),
                            loading = state.saving,
                            fullWidth = true,
                            modifier = Modifier.padding(end = 8.dp),
                        )
                    }
                },
            )

            val gone = state.gone
            val errorMsg = state.error
            val group = state.group
            // Order matters here. A gone group wins over everything, and the error view only shows
            // while no group has loaded yet, so a later error leaves the loaded form in place. A
            // skeleton fills the remaining case of a load still in progress.
            when {
                gone != null -> GroupInfoGoneState(reason = gone, name = "", onBack = onBack)
                group == null && errorMsg != null ->
                    GroupInfoErrorState(
                        message = errorMsg,
                        onRetry = vm::load,
                        title = "Could not load the group",
                    )
                group == null -> AqSkeletonList(rows = 3, rowHeight = 52.dp)
                else -> {
                    // imePadding keeps the fields above the keyboard inside the scroll area, and
                    // the 40dp bottom padding leaves room above the snackbar.
                    Column(
                        Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .imePadding()
                            .padding(horizontal = 16.dp)
                            .padding(top = 8.dp, bottom = 40.dp),
                    ) {
                        // ── Photo tile (progress overlay while busy, picker on tap) ──
                        Column(
                            Modifier.fillMaxWidth(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // The outer Box exists so the camera badge can be aligned to the
                            // tile's bottom-end corner and pushed 8dp past it.
                            Box {
                                // Tapping is refused while the user cannot edit, while an upload
                                // is running or while a picked photo is still being prepared, so
                                // only one photo change is ever in flight from this tile.
                                Box(
                                    Modifier
                                        .size(104.dp)
                                        .aqShadow(AqElevation.Fab, AqShapes.groupAvatar)
                                        .clip(AqShapes.groupAvatar)
                                        .clickable(
                                            enabled = state.editable && !state.photoBusy && !prepBusy,
                                            onClickLabel = "Change group photo",
                                            role = Role.Button,
                                            onClick = ::launchPhotoPicker,
                                        ),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // A freshly picked, locally-prepared photo renders immediately;
                                    // the persisted photo shows otherwise.
                                    val local = state.localPhoto
                                    // The local photo is kept as a path string and wrapped in a
                                    // File so Coil loads it from disk.
                                    if (local != null) {
                                        AsyncImage(
                                            model = File(local),
                                            contentDescription = "New group photo",
                                            contentScale = ContentScale.Crop,
                                            modifier = Modifier.fillMaxSize(),
                                        )
                                    } else {
                                        AqGroupAvatar(
                                            url = group.avatarUrl,
                                            name = group.name,
                                            size = 104.dp,
                                            privacy = group.privacy.preset,
                                        )
                                    }
                                    // Progress overlay while the photo uploads or is being prepared.
                                    if (state.photoBusy || prepBusy) {
                                        // Declared after the image, so it draws above it and dims
                                        // the tile behind the spinner.
                                        Box(
                                            Modifier.fillMaxSize().background(Aq.scrim),
                                            contentAlignment = Alignment.Center,
                                        ) {
                                            CircularProgressIndicator(
                                                Modifier.size(28.dp),
                                                strokeWidth = 2.5.dp,
                                                color = Aq.onHero,
                                            )
                                        }
                                    }
                                }
                                if (state.editable) {
                                    // The badge is decorative and has no click handler. The tile's
                                    // own click label describes the action, so the icon's
                                    // description is null.
                                    Box(
                                        Modifier
                                            .align(Alignment.BottomEnd)
                                            .offset(x = 8.dp, y = 8.dp)
                                            .size(36.dp)
                                            .aqShadow(AqElevation.E2, CircleShape)
                                            .background(Aq.bubbleOwnBrush, CircleShape),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        Icon(
                                            AqIcons3.camera,
                                            contentDescription = null,
                                            modifier = Modifier.size(18.dp),
                                            tint = Aq.onBubbleOwn,
                                        )
                                    }
                                }
                            }
                            if (state.editable) {
                                Spacer(Modifier.height(10.dp))
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    // The label depends only on the saved avatar URL, not on a
                                    // locally prepared photo.
                                    AqGhostButton(
                                        if (group.avatarUrl == null) "Add photo" else "Change photo",
                                        onClick = ::launchPhotoPicker,
                                        enabled = !state.photoBusy && !prepBusy,
                                    )
                                    // Remove only appears when a saved photo exists. It opens the
                                    // confirmation dialog rather than removing the photo directly.
                                    if (group.avatarUrl != null) {
                                        AqGhostButton(
                                            "Remove",
                                            onClick = { confirmRemove = true },
                                            enabled = !state.photoBusy,
                                            tint = Aq.dangerText,
                                        )
                                    }
                                }
                            }
                        }

                        Spacer(Modifier.height(18.dp))

                        // The name field is disabled while a save is running so the submitted
                        // value cannot change mid-request. Its error text comes from the view
                        // model's nameError.
                        AqTextField(
                            value = state.name,
                            onValueChange = vm::setName,
                            label = "Group name",
                            placeholder = "For example: Website project",
                            leadingIcon = AqIcons3.users,
                            error = state.nameError,
                            maxLength = GROUP_EDIT_NAME_MAX,
                            enabled = state.editable && !state.saving,
                        )

                        Spacer(Modifier.height(14.dp))

                        // The description grows from 3 to 8 visible lines before it scrolls
                        // internally, and it shares the same editable-and-not-saving rule as the
                        // name field.
                        AqTextField(
                            value = state.description,
                            onValueChange = vm::setDescription,
                            label = "Description",
                            placeholder = "What is this group about?",
                            maxLength = GROUP_EDIT_DESC_MAX,
                            singleLine = false,
                            minLines = 3,
                            maxLines = 8,
                            enabled = state.editable && !state.saving,
                        )

                        Spacer(Modifier.height(14.dp))

                        // Editors see a visibility note, while read-only viewers get a card
                        // explaining why the fields are disabled.
                        if (state.editable) {
                            Text(
                                text = "Members see the name, photo and description. People who open the invite link see them too.",
                                style = AqType.caption,
                                color = Aq.textMuted,
                                textAlign = TextAlign.Start,
                                modifier = Modifier.padding(horizontal = 4.dp),
                            )
                        } else {
                            // Read-only block for users who can view but not edit.
                            AqCard(verticalPadding = 0.dp) {
                                Text(
                                    text = "Only group admins can change these details.",
                                    style = AqType.caption,
                                    color = Aq.textMuted,
                                    modifier = Modifier.padding(14.dp),
                                )
                            }
                        }
                    }
                }
            }
        }

        // Placed after the content column so snackbars draw above it, lifted clear of the
        // navigation bar.
        AqSnackbarHost(
            hostState = snackbar,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 12.dp),
        )

        // Remove-photo confirmation.
        if (confirmRemove) {
            // Dismissing only closes the dialog. Confirming closes it first and then asks the view
            // model to remove the photo, so the dialog never stays open during the request.
            AqDialog(
                onDismiss = { confirmRemove = false },
                title = "Remove the group photo?",
                body = "Members will see the group icon instead.",
                confirmLabel = "Remove",
                destructive = true,
                onConfirm = {
                    confirmRemove = false
                    vm.removePhoto()
                },
            )
        }
    }
}

/**
 * Prepare a picked photo as a FILE (not a data-URL). The image from [ImageUtil.prepare] is
 * center-cropped to a square, downscaled to ≤512px and written as a q88 JPEG into the cache's
 * "uploads" folder. Always deletes the intermediate prepared file. Returns the square JPEG file, or
 * null if the source can't be prepared/decoded. Does blocking IO — call off the main thread.
 */
internal fun groupEditPreparePhoto(ctx: Context, uri: Uri): File? {
    // A null result returns before the try block, so the finally clause does not run and there is
    // no intermediate file to delete.
    val prepared = ImageUtil.prepare(ctx, uri, 1024) ?: return null
    return try {
        // decodeFile returns null for an unreadable image. Returning null inside try still runs
        // the finally clause, so the prepared file is deleted on this path too.
        val src = BitmapFactory.decodeFile(prepared.file.absolutePath) ?: return null
        // Centered square crop.
        val side = minOf(src.width, src.height)
        if (side <= 0) return null
        // The crop takes the largest centred square. For example, a 1024×768 source gives side
        // 768, x offset (1024−768)/2 = 128 and y offset 0.
        val cropped = Bitmap.createBitmap(
            src,
            (src.width - side) / 2,
            (src.height - side) / 2,
            side,
            side,
        )
        // Only squares larger than 512 are scaled. The 768 example becomes 512×512, while a
        // 400×400 crop is written at its own size.
        val out = if (side > 512) {
            Bitmap.createScaledBitmap(cropped, 512, 512, true)
        } else {
            cropped
        }
        // mkdirs does nothing if the folder already exists. If the folder cannot be created,
        // opening the stream below throws, and the catch turns that into null.
        val dir = File(ctx.cacheDir, "uploads").apply { mkdirs() }
        // The first 8 characters of a random UUID keep repeated picks from overwriting each
        // other's files.
        val file = File(dir, "group-${UUID.randomUUID().toString().take(8)}.jpg")
        // use closes the stream even if compress throws.
        FileOutputStream(file).use { out.compress(Bitmap.CompressFormat.JPEG, 88, it) }
        file
    } catch (_: Exception) {
        null
    } catch (_: OutOfMemoryError) {
        null
    } finally {
        // The prepared JPEG was an intermediate; the square file is the real artifact.
        runCatching { prepared.file.delete() }
    }
}
