package com.pelnotix.staff.ui.owner

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqDialog
import com.pelnotix.staff.ui.theme.AqGhostButton
import com.pelnotix.staff.ui.theme.AqType

// Password reset dialog: asks for a new password, then offers to share the login details.
@Composable
private fun StaffDetailPasswordDialog(
    staffName: String,
    staffEmail: String,
    link: String,
    saving: Boolean,
    serverError: String?,
    passwordChanged: Boolean,
    onSaveResult: (String) -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    // The typed password is kept here, above the branch, so the "Password changed" dialog can
    // still put it in the shared message after the save succeeds.
    var pw by remember { mutableStateOf("") }
    var show by remember { mutableStateOf(false) }
    // Off by default, so the shared text leaves out the password unless the owner turns this on.
    var includeInShare by remember { mutableStateOf(false) }
    var localError by remember { mutableStateOf<String?>(null) }

    // The caller flips passwordChanged after a successful save. The remembered state above
    // survives the switch between the two dialogs.
    if (!passwordChanged) {
        AqDialog(
            onDismiss = { if (!saving) onClose() },
            title = "Reset password",
            text = "Choose a new password for $staffName. This signs them out of the app and the website.",
            confirmLabel = "Reset",
            onConfirm = {
                if (!saving) {
                    // Passwords shorter than 8 characters never reach onSaveResult. Clearing
                    // localError on a valid attempt lets serverError show again.
                    if (pw.length < 8) localError = "Use at least 8 characters." else {
                        localError = null
                        onSaveResult(pw)
                    }
                }
            },
            loading = saving,
        ) {
            // Input is cut to 100 characters. A longer paste keeps only the first 100.
            OwnerTextField(
                value = pw, onValueChange = { pw = it.take(100) }, label = "New password",
                supportingText = "At least 8 characters.",
                keyboardType = KeyboardType.Password, imeAction = ImeAction.Done,
                visualTransformation = if (show) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = if (show) { { VisibilityToggle(show) { show = it } } } else null,
            )
            // A generated password is shown in clear so the owner can read it before saving.
            AqGhostButton(text = "Generate a strong password", onClick = { pw = ownerRandomPassword(); show = true }, leadingIcon = AqIcons3.sparkle)
            (localError ?: serverError)?.let {
                Spacer(Modifier.height(4.dp))
                Text(it, style = AqType.rowSubtitle, color = Aq.dangerText)
            }
        }
    } else {
        AqDialog(
            onDismiss = onClose,
            title = "Password changed",
            text = "The new password works now. $staffName was signed out of the app and the website. Tell them the new password in a safe way.",
            confirmLabel = "Share login details",
            onConfirm = {
                ownerShare(context, "Share login details",
                    ownerLoginText(staffName, staffEmail, link, if (includeInShare) pw else null))
            },
            dismissLabel = "Close",
        ) {
            OwnerSwitchRow(
                title = "Put the password in the message", checked = includeInShare, onCheckedChange = { includeInShare = it },
                subtitle = "Off: the message only has the email and the app link.",
            )
        }
    }
}
