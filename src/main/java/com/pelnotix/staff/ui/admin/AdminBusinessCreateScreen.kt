/*
 * Builds the admin screen that creates a business together with its owner account. It shows either
 * an input form or a result view, depending on whether the view model's state holds a created
 * business. Every read comes from one state flow of AdminBusinessCreateViewModel. Edits go through
 * vm.edit with a copy of the form, and the Create button calls vm.submit. Every path that actually
 * leaves the screen (system back, top bar back, Done, Open business, confirmed discard) calls
 * vm.forgetSecret before calling the caller's onBack or onCreated.
 */
package com.pelnotix.staff.ui.admin

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelnotix.staff.data.Links
import com.pelnotix.staff.data.PlatformBusiness
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqHeroCard
import com.pelnotix.staff.ui.theme.AqHaptics
import com.pelnotix.staff.ui.theme.AqNotice
import com.pelnotix.staff.ui.theme.AqOutlineButton
import com.pelnotix.staff.ui.theme.AqPrimaryButton
import com.pelnotix.staff.ui.theme.AqSecondaryButton
import com.pelnotix.staff.ui.theme.AqSectionHeader
import com.pelnotix.staff.ui.theme.AqTopBar
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.theme.aqGlass

// Admin "Add business" — create one business and its owner in a single step.
//
// Two phases in one screen:
//   • form    — business name, owner name, owner email, password
//   • result  — confirmation + the credential to hand over + "Open business"
//
// Behaviour:
//   • exactly one Create button, disabled + spinner while in flight.
//   • inline errors: per-field under each field, a banner otherwise.
//   • leaving the result phase (Back, Done or Open business) drops the secret.
@Composable
fun AdminBusinessCreateScreen(onBack: () -> Unit, onCreated: (Long) -> Unit) {
    // The public entry only forwards its callbacks, so callers never supply the view model; it
    // comes from the default argument of the private content. onCreated receives the new
    // business's id.
    AdminBusinessCreateContent(onBack, onCreated)
}

/**
 * viewModel() returns the instance held by the nearest ViewModelStoreOwner. Because of this, typed
 * input and a created result live beyond this function's recompositions and configuration changes.
 */
@Composable
private fun AdminBusinessCreateContent(
    onBack: () -> Unit,
    onCreated: (Long) -> Unit,
    vm: AdminBusinessCreateViewModel = viewModel(),
) {
    // State is collected only while the lifecycle is at least STARTED, and s is the single
    // snapshot that every branch below reads.
    val s by vm.state.collectAsStateWithLifecycle()

    // A non-null created is the only thing that switches the screen from form to result.
    val created = s.created
    val form = s.form
    // Discarding typed input is gated on a confirm (AdminConfirmDialog). Offered only on the form phase and only when
    // there's something to lose.
    val hasInput = created == null && (form.businessName.isNotBlank() || form.ownerName.isNotBlank() || form.email.isNotBlank())
    // This flag is held in composition only, not in the view model. hasInput checks the business
    // name, owner name and email with isNotBlank, so a field of only spaces counts as empty, and a
    // typed password alone does not open the dialog.
    var confirmLeave by remember { mutableStateOf(false) }
    // The system back handler and the top bar share this lambda. While s.busy is true neither
    // branch runs, so a submit in flight cannot be left from here. Otherwise it either opens the
    // discard dialog or drops the secret and leaves at once.
    val tryLeave: () -> Unit = {
        if (hasInput && !s.busy) {
            confirmLeave = true
        } else if (!s.busy) {
            vm.forgetSecret()
            onBack()
        }
    }

    // The leave rule:
    //  • idle, nothing typed (or result phase) → back leaves and drops the secret.
    //  • form phase, idle, something typed → confirm before discarding.
    //  • mid-submit → back does nothing.
    BackHandler(enabled = true) { tryLeave() }

    // The body below takes weight(1f), so it fills whatever height the top bar leaves.
    Column(
        Modifier
            .fillMaxSize()
            .background(Aq.sand)
            // Keyboard inset, applied once on the outer column.
            .imePadding(),
    ) {
        // Title and subtitle follow the phase; in the result phase the subtitle is the created
        // business's name.
        AqTopBar(
            title = if (created == null) "Add business" else "Business created",
            onBack = tryLeave,
            subtitle = if (created == null) "Creates the business and its owner account" else created.name,
        )

        // The weight modifier is built here because weight exists only inside this ColumnScope.
        // The child uses it to take the remaining height.
        if (created == null) {
            AdminCreateFormBody(
                vm = vm,
                s = s,
                modifier = Modifier.weight(1f).fillMaxWidth(),
            )
        } else {
            // The email prefers the owner returned with the created business. When owner is null,
            // the email typed in the form is shown instead, trimmed.
            AdminCreateResult(
                business = created,
                email = created.owner?.email ?: form.email.trim(),
                password = s.createdPassword,
                modifier = Modifier.weight(1f).fillMaxWidth(),
                // Both drop the secret first.
                onOpenBusiness = { vm.forgetSecret(); onCreated(created.id) },
                onDone = { vm.forgetSecret(); onBack() },
            )
        }
    }

    // The dialog is drawn outside the Column, so it overlays the screen. Dismissing it only clears
    // confirmLeave and keeps the typed input.
    if (confirmLeave) {
        // On confirm, drop the (form) secret and leave — same teardown as a direct Back/Close.
        AdminConfirmDialog(
            "Discard this business?",
            "You typed some details but did not create the business.",
            "Discard",
            { confirmLeave = false; vm.forgetSecret(); onBack() },
            { confirmLeave = false },
            true,
        )
    }
}

/**
 * It receives the parent's snapshot instead of collecting again, so form and parent always render
 * the same s. Every field is disabled while s.busy, so input cannot change under a submit in
 * flight.
 */
@Composable
private fun AdminCreateFormBody(
    vm: AdminBusinessCreateViewModel,
    s: AdminCreateState,
    modifier: Modifier = Modifier,
) {
    val f = s.form
    // The current View is kept for the haptic tap on Create.
    val v = LocalView.current
    Column(modifier) {
        // ---- Body: business, owner, then an explainer. Scrolls if it must. ----
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(top = 4.dp, bottom = 16.dp),
        ) {
            AqSectionHeader("Business")
            AqCard(Modifier.adminEnter(0), verticalPadding = 16.dp) {
                // Each edit strips newlines and cuts to 80 characters before it reaches the view
                // model, so a paste of "Blue\nCafe" is stored as "BlueCafe". Its error is looked
                // up in fieldErrors under business_name.
                AdminTextField(
                    value = f.businessName,
                    onValueChange = { raw -> vm.edit { it.copy(businessName = raw.replace("\n", "").take(80)) } },
                    label = "Business name",
                    hint = "Customers see this name in their chat.",
                    leadingIcon = AdminGlyphs.building,
                    error = s.fieldErrors["business_name"],
                    enabled = !s.busy,
                    capitalization = KeyboardCapitalization.Words,
                    maxLength = 80,
                )
            }

            AqSectionHeader("Owner account")
            AqCard(Modifier.adminEnter(1), verticalPadding = 16.dp) {
                // This uses the same newline filtering as the business name, capped at 60
                // characters, with errors under owner_name.
                AdminTextField(
                    value = f.ownerName,
                    onValueChange = { raw -> vm.edit { it.copy(ownerName = raw.replace("\n", "").take(60)) } },
                    label = "Owner name",
                    leadingIcon = AqIcons3.user,
                    error = s.fieldErrors["owner_name"],
                    enabled = !s.busy,
                    capitalization = KeyboardCapitalization.Words,
                    maxLength = 60,
                )
                Spacer(Modifier.height(12.dp))
                AdminTextField(
                    value = f.email,
                    onValueChange = { raw -> vm.edit { it.copy(email = raw.replace("\n", "").replace(" ", "").take(190)) } },
                    label = "Owner email",
                    hint = "The owner signs in with this email. It must not be used by another account.",
                    leadingIcon = AqIcons3.mail,
                    error = s.fieldErrors["email"],
                    enabled = !s.busy,
                    keyboardType = KeyboardType.Email,
                )
                Spacer(Modifier.height(12.dp))
                // The password is stored exactly as typed, with no filtering or length cap here.
                AdminNewPasswordField(
                    value = f.password,
                    onValueChange = { raw -> vm.edit { it.copy(password = raw) } },
                    error = s.fieldErrors["password"],
                    enabled = !s.busy,
                )
            }

            AqCard(Modifier.adminEnter(2), verticalPadding = 16.dp) {
                Text(
                    "One owner per business. They can change this password, or reset it, from their own account. If you are unsure, leave the password blank and one will be created for you to pass on.",
                    color = Aq.muted,
                    style = AqType.callout,
                )
            }
        }

        // ---- Action bar with one Create button. navigationBarsPadding keeps it
        //      clear of the system nav bar; the imePadding on the outer Column
        //      handles the keyboard.
        Column(
            Modifier
                .fillMaxWidth()
                .aqGlass(topBorder = true)
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            // A general error appears as a danger banner right above the button, so it stays
            // visible however the body is scrolled.
            s.error?.let {
                AqNotice(it, danger = true)
                Spacer(Modifier.height(8.dp))
            }
            // The button is disabled and shows loading while s.busy, so repeated taps during a
            // submit do not call submit again. The haptic tap fires before submit.
            AqPrimaryButton(
                text = "Create business",
                onClick = {
                    AqHaptics.tap(v)
                    vm.submit()
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !s.busy,
                loading = s.busy,
                icon = AqIcons3.check,
            )
        }
    }
}

/** The result phase: confirmation + the credential you hand to a human. The
 *  password, when there is one, is shown here and stays until you leave. */
@Composable
private fun AdminCreateResult(
    business: PlatformBusiness,
    email: String,
    password: String?,
    modifier: Modifier = Modifier,
    onOpenBusiness: () -> Unit,
    onDone: () -> Unit,
) {
    // The Context is needed by adminCopy when Copy login details is tapped.
    val ctx = LocalContext.current
    // The sign-in link shown and copied is the website base from Links with /login appended.
    val signInUrl = "${Links.website}/login"

    Column(modifier) {
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(top = 8.dp, bottom = 16.dp),
        ) {
            AqHeroCard(modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp).adminEnter(0)) {
                Text("Business created", color = Aq.onHeroMuted, style = AqType.overline)
                Spacer(Modifier.height(4.dp))
                Text(business.name, color = Aq.onHero, maxLines = 2, style = AqType.titleMedium)
                Spacer(Modifier.height(4.dp))
                Text(
                    "The owner can sign in now on the website or in the Velmora Desk app.",
                    color = Aq.onHeroMuted,
                    style = AqType.callout,
                )
            }

            AqSectionHeader("Login details")
            AqCard(Modifier.adminEnter(1), verticalPadding = 16.dp) {
                AdminSecretTile("Sign-in page", signInUrl)
                Spacer(Modifier.height(10.dp))
                AdminSecretTile("Email", email)
                // With a null password, no password tile or warning is shown, and the copied text
                // uses the phrase "(the password you chose)" in its place.
                if (password != null) {
                    Spacer(Modifier.height(10.dp))
                    AdminSecretTile("Password", password)
                    Spacer(Modifier.height(10.dp))
                    AqNotice("The password is shown only now. Copy it before you leave this page.")
                }
                Spacer(Modifier.height(12.dp))
                // Copies one text, built by adminLoginDetails from business name, email, password
                // and sign-in URL, under the label Login details.
                AqSecondaryButton(
                    text = "Copy login details",
                    onClick = {
                        adminCopy(
                            ctx,
                            "Login details",
                            adminLoginDetails(
                                businessName = business.name,
                                email = email,
                                password = password ?: "(the password you chose)",
                                signInUrl = signInUrl,
                            ),
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    icon = AqIcons3.copy,
                )
            }

            AqCard(verticalPadding = 16.dp) {
                Text(
                    "The slug is the customer-facing URL. It stays as generated unless you rename it from the business's settings.",
                    color = Aq.muted,
                    style = AqType.callout,
                )
            }
        }

        // This fixed bar sits below the scrolling details and is padded clear of the navigation
        // bar, like the form's action bar.
        Row(
            Modifier
                .fillMaxWidth()
                .aqGlass(topBorder = true)
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Each button sits in a Box weighted 1f, so Done and Open business split the row's
            // width evenly around the 10dp gap.
            Box(Modifier.weight(1f)) {
                AqOutlineButton("Done", onDone, Modifier.fillMaxWidth())
            }
            Box(Modifier.weight(1f)) {
                AqPrimaryButton("Open business", onOpenBusiness, Modifier.fillMaxWidth())
            }
        }
    }
}
