/*
 * Drives the create-staff form from StaffCreateViewModel. Field values are mutable properties on
 * the view model, written directly by the text fields and switches. st carries the outcomes: the
 * created account, a notice, per-field errors, a general error, the saving flag and the team list.
 * The screen shows the form while st.created is null and a confirmation card once it is set.
 * Create account calls vm.submit, and Add another calls vm.reset. A DisposableEffect ties clearing
 * of the form to the screen leaving composition.
 */
package com.pelnotix.staff.ui.owner

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqGhostButton
import com.pelnotix.staff.ui.theme.AqPrimaryButton
import com.pelnotix.staff.ui.theme.AqSecondaryButton
import com.pelnotix.staff.ui.theme.AqSectionHeader
import com.pelnotix.staff.ui.theme.AqTopBar
import com.pelnotix.staff.ui.theme.AqType

/**
 * "Add staff": name, email, a password (typed or generated), permissions and teams. After the
 * account is created the form gives way to a summary that can share the login details, open the
 * new member's page ([onCreated]) or start another form.
 */
@Composable
fun StaffCreateScreen(
    onBack: () -> Unit,
    onCreated: (Long) -> Unit,
    vm: StaffCreateViewModel = viewModel(),
) {
    // The context is used both for the share sheet and for the reset on dispose.
    val ctx = LocalContext.current
    val st by vm.state.collectAsStateWithLifecycle()
    // Leaving the screen clears the form (and the password), except across a configuration change.
    DisposableEffect(Unit) { ResetOnDispose(ctx, vm) }

    // imePadding shrinks the column while the keyboard is open, so the lower fields and the button
    // stay reachable.
    Column(Modifier.fillMaxSize().background(Aq.sand).imePadding()) {
        AqTopBar(title = "Add staff", onBack = onBack, subtitle = "They sign in with this email and password")
        // The form is taller than most screens, so the inner column scrolls; the extra bottom
        // padding leaves room below the button.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(top = 6.dp, bottom = 28.dp),
        ) {
            // A local copy allows the null check to smart-cast and reads the state once for the
            // whole card.
            val created = st.created
            if (created != null) {
                AqCard {
                    Text("Account created", style = AqType.headline, color = Aq.text)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "${created.user.name} can sign in now with ${created.user.email}.",
                        style = AqType.callout,
                        color = Aq.muted,
                    )
                    // The notice appears only on the success card, in the warning colour.
                    st.notice?.let {
                        Spacer(Modifier.height(8.dp))
                        Text(it, style = AqType.rowSubtitle, color = Aq.warningText)
                    }
                    Spacer(Modifier.height(14.dp))
                    // The password is read from the view model at tap time, not from created, so
                    // the shared text holds whatever vm.password holds at that moment.
                    AqPrimaryButton(
                        "Share login details",
                        onClick = {
                            ownerShare(
                                ctx, "Share login details",
                                ownerLoginText(created.user.name, created.user.email, created.url, vm.password),
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(8.dp))
                    // Opens the member page by the created account's id.
                    AqSecondaryButton("Open their page", { onCreated(created.id) }, modifier = Modifier.fillMaxWidth())
                    AqGhostButton("Add another", onClick = { vm.reset() }, modifier = Modifier.fillMaxWidth())
                }
            } else {
                // Errors are looked up by the keys "name", "email" and "password"; a missing key
                // shows no error.
                val errs = st.fieldErrors
                AqSectionHeader("Account")
                AqCard {
                    // take truncates longer input, including pastes: the name is capped at 80
                    // characters, the email at 190 and the password at 100.
                    OwnerTextField(
                        value = vm.name, onValueChange = { vm.name = it.take(80) }, label = "Name",
                        error = errs["name"], capitalization = KeyboardCapitalization.Words,
                    )
                    Spacer(Modifier.height(12.dp))
                    OwnerTextField(
                        value = vm.email, onValueChange = { vm.email = it.take(190) }, label = "Email",
                        error = errs["email"], keyboardType = KeyboardType.Email,
                    )
                    Spacer(Modifier.height(12.dp))
                    // The password is masked unless showPassword is set.
                    OwnerTextField(
                        value = vm.password, onValueChange = { vm.password = it.take(100) }, label = "Password",
                        error = errs["password"], keyboardType = KeyboardType.Password, imeAction = ImeAction.Done,
                        visualTransformation = if (vm.showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                        trailingIcon = if (vm.showPassword) { { PasswordToggleIcon(vm) } } else null,
                    )
                    // Generation happens in the view model and fills the same password property
                    // the field shows.
                    AqGhostButton("Generate a strong password", onClick = { vm.generatePassword() }, icon = AqIcons3.sparkle)
                }

                AqSectionHeader("Permissions")
                AqCard {
                    // Each switch writes its boolean straight to the view model, so nothing is
                    // saved until submit.
                    OwnerSwitchRow(
                        title = "Verified (blue tick)", checked = vm.verified, onCheckedChange = { vm.verified = it },
                        subtitle = "Customers see a blue tick next to the name.", icon = AqIcons3.shieldCheck,
                    )
                    OwnerSwitchRow(
                        title = "Can create groups & see other staff", checked = vm.canCreateGroups,
                        onCheckedChange = { vm.canCreateGroups = it },
                        subtitle = "Lets them start group chats with customers and staff.", icon = AqIcons3.users,
                    )
                    OwnerSwitchRow(
                        title = "Can broadcast", checked = vm.canBroadcast, onCheckedChange = { vm.canBroadcast = it },
                        subtitle = "Allows messages to all their customers.", icon = AqIcons3.megaphone,
                    )
                    OwnerSwitchRow(
                        title = "Can edit welcome message", checked = vm.canEditWelcome,
                        onCheckedChange = { vm.canEditWelcome = it },
                        subtitle = "Allows their own welcome, starters and away message.", icon = AqIcons3.chat,
                    )
                    OwnerSwitchRow(
                        title = "Can change link name", checked = vm.canChangeSlug, onCheckedChange = { vm.canChangeSlug = it },
                        subtitle = "Lets them pick their own chat link name.", icon = AqIcons3.link,
                    )
                }

                // The Teams section is omitted entirely when there are no teams.
                if (st.teams.isNotEmpty()) {
                    AqSectionHeader("Teams")
                    AqCard {
                        // Team chips can exceed the card width, so the row scrolls sideways.
                        Row(
                            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) { OwnerTeamChipRow(st, vm) }
                    }
                }

                // The general error sits below all sections, just above the submit button.
                st.error?.let {
                    Text(
                        it, style = AqType.rowSubtitle, color = Aq.dangerText,
                        modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                    )
                }
                // While saving, the button is disabled and shows its loading state, so a second
                // tap cannot submit twice.
                AqPrimaryButton(
                    "Create account",
                    onClick = { vm.submit() },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                    enabled = !st.saving,
                    loading = st.saving,
                )
            }
        }
    }
}
