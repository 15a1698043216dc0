package com.pelnotix.staff.ui.owner

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqDialog
import com.pelnotix.staff.ui.theme.AqType

// ------------------------------------------------------------------------------
// Dialogs
// ------------------------------------------------------------------------------

@Composable
private fun StaffDetailEditDialog(
    name: String,
    email: String,
    busy: Boolean,
    error: String?,
    onSave: (String, String) -> Unit,
    onDismiss: () -> Unit
) {
    // Drafts are seeded once per dialog instance, so a later change to name or email does not
    // overwrite what the user is typing.
    val draftName = remember { mutableStateOf(name) }
    val draftEmail = remember { mutableStateOf(email) }
    val localError = remember { mutableStateOf<String?>(null) }
    // Keyed on busy so the lambda sees the current flag, and dismissal is ignored while a save is
    // running.
    val closeDialog = remember(busy, onDismiss) { { if (!busy) onDismiss() } }
    val saveDialog = remember(busy, onSave) {
        {
            if (!busy) {
                val cleanName = setEditDialogName(draftName).trim()
                val cleanEmail = setEditDialogEmail(draftEmail).trim()
                when {
                    cleanName.length < 2 -> setEditDialogLocalError(localError, "Enter a name.")
                    "@" !in cleanEmail || "." !in cleanEmail.substringAfter("@") -> setEditDialogLocalError(
                        localError,
                        "Enter a valid email address."
                    )

                    else -> {
                        // Clearing the local error lets the error passed in be shown if the save
                        // then fails.
                        setEditDialogLocalError(localError, null)
                        onSave(cleanName, cleanEmail)
                    }
                }
            }
        }
    }
    AqDialog(
        title = "Name and email",
        confirmText = "Save",
        busy = busy,
        onConfirm = saveDialog,
        onDismiss = closeDialog
    ) {
        // Input is capped at 80 characters for the name and 190 for the email.
        OwnerTextField(
            value = setEditDialogName(draftName),
            onValueChange = remember { { newValue: String -> setEditDialogName(draftName, newValue.take(80)) } },
            label = "Name",
            capitalization = KeyboardCapitalization.Words
        )
        Spacer(Modifier.height(12.dp))
        OwnerTextField(
            value = setEditDialogEmail(draftEmail),
            onValueChange = remember { { newValue: String -> setEditDialogEmail(draftEmail, newValue.take(190)) } },
            label = "Email",
            keyboardType = KeyboardType.Email,
            imeAction = ImeAction.Done
        )
        // A local validation message takes precedence over the error passed in.
        val shownError = setEditDialogLocalError(localError) ?: error
        if (shownError != null) {
            Spacer(Modifier.height(8.dp))
            Text(shownError, color = Aq.dangerText, style = AqType.rowSubtitle)
        }
    }
}

private fun setEditDialogName(state: MutableState<String>): String = state.value

private fun setEditDialogEmail(state: MutableState<String>): String = state.value

private fun setEditDialogLocalError(state: MutableState<String?>): String? = state.value

@Composable
private fun StaffDetailSlugDialog(
    current: String,
    prefix: String,
    busy: Boolean,
    error: String?,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit
) {
    val draft = remember { mutableStateOf(current) }
    val localError = remember { mutableStateOf<String?>(null) }
    val closeDialog = remember(busy, onDismiss) { { if (!busy) onDismiss() } }
    // Keyed on current so the unchanged-slug check compares against the latest value.
    val saveDialog = remember(current, busy, onSave) {
        {
            if (!busy) {
                // Leading and trailing hyphens are stripped before the length check, so "-ab-"
                // becomes "ab" and is rejected.
                val cleanSlug = setSlugValue(draft).trim().trim('-')
                when {
                    cleanSlug.length < 3 -> setSlugLocalError(localError, "Use at least 3 letters or numbers.")
                    // Saving the same slug is refused, so onSave is not called with no change.
                    cleanSlug == current -> setSlugLocalError(localError, "That is already the link name.")
                    else -> {
                        setSlugLocalError(localError, null)
                        onSave(cleanSlug)
                    }
                }
            }
        }
    }
    AqDialog(
        title = "Change link name",
        message = "As the owner you can change this at any time. The old link keeps working for 90 days.",
        confirmText = "Save",
        busy = busy,
        onConfirm = saveDialog,
        onDismiss = closeDialog
    ) {
        OwnerTextField(
            value = setSlugValue(draft),
            onValueChange = remember { { newValue: String -> setSlugValue(draft, ownerCleanSlug(newValue)) } },
            label = "Link name",
            // Shows the full link as it will look with the current slug
            prefix = prefix + setSlugValue(draft),
            imeAction = ImeAction.Done,
            maxLength = 40
        )
        val shownError = setSlugLocalError(localError) ?: error
        if (shownError != null) {
            Spacer(Modifier.height(8.dp))
            Text(shownError, color = Aq.dangerText, style = AqType.rowSubtitle)
        }
    }
}

private fun setSlugValue(state: MutableState<String>): String = state.value

private fun setSlugLocalError(state: MutableState<String?>): String? = state.value

/**
 * Lowercases, keeps only a-z, 0-9 and "-", and caps at 40 to match maxLength. For example, "My
 * Shop!" becomes "myshop".
 */
private fun ownerCleanSlug(raw: String): String {
    return raw.lowercase()
        .filter { character -> character in 'a'..'z' || character in '0'..'9' || character == '-' }
        .take(40)
}
