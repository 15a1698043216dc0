/*
 * Walks a new staff member through joining a business in two stages on one screen. The invite link
 * or code is entered and looked up first; once the view model exposes a non-null preview, a
 * crossfade replaces that step with the account form. All state lives in JoinBizViewModel: the
 * composables read its fields (code input, preview, form values, errors, busy flags) and forward
 * edits and button presses to its methods. vm.start is called with the initial code on first
 * composition. Registration hands onJoined to vm.register, and both sign-in links and the top
 * bar's back arrow call onBack.
 */
package com.pelnotix.staff.ui.join

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelnotix.staff.data.JoinPreviewInfo
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqHeroCard
import com.pelnotix.staff.ui.theme.AqNotice
import com.pelnotix.staff.ui.theme.AqTopBar
import com.pelnotix.staff.ui.theme.AqGhostButton
import com.pelnotix.staff.ui.theme.AqIconTile
import com.pelnotix.staff.ui.theme.AqPrimaryButton
import com.pelnotix.staff.ui.theme.AqTextField
import com.pelnotix.staff.ui.theme.aqCard
import com.pelnotix.staff.ui.theme.AqHaptics
import com.pelnotix.staff.ui.theme.AqMotion
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqType

/**
 * Create a staff account from an invite. Two steps, one screen, one viewmodel:
 * paste the link/code first, and only once it resolves does the account form
 * appear.
 */
@Composable
fun JoinBizScreen(
    initialCode: String?,
    onBack: () -> Unit,
    onJoined: () -> Unit,
    vm: JoinBizViewModel = viewModel(),
) {
    // The host view is used only for the haptic feedback on the lookup and create-account presses.
    val view = LocalView.current
    val clipboard = LocalClipboardManager.current
    // The focus requesters are remembered so the same instances survive recomposition. They link
    // the name field's Next key to the email field, and the email field's Next key to the password
    // field.
    val emailFocus = remember { FocusRequester() }
    val passwordFocus = remember { FocusRequester() }

    // Because the effect is keyed on initialCode, vm.start runs on first composition and again
    // only if the caller passes a different code. A null code is passed through unchanged.
    LaunchedEffect(initialCode) { vm.start(initialCode) }

    // This value is read once per composition, and the crossfade below picks its step from whether
    // it is null.
    val preview = vm.preview

    Box(Modifier.fillMaxSize().background(Aq.sand)) {
        Column(Modifier.fillMaxSize()) {
            AqTopBar(title = "Join a business", onBack = onBack)

            // imePadding comes before verticalScroll, so the scrolling area shrinks by the
            // keyboard's height and the lower fields can still be scrolled into view while typing.
            Column(
                Modifier
                    .fillMaxSize()
                    .imePadding()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // With reduced motion the tween lasts 0 ms, so the step swaps without a visible
                // fade; otherwise the fade takes 220 ms.
                Crossfade(
                    targetState = preview == null,
                    animationSpec = tween(if (AqMotion.reduced) 0 else 220),
                    label = "joinStep",
                ) { needsPaste ->
                    if (needsPaste || preview == null) {
                        // The extra preview == null test lets the else branch use preview as
                        // non-null. It also means that if preview turns null while the form is
                        // still fading out, that outgoing copy draws the code step too. Paste
                        // reads the clipboard as text and treats null as empty. It ignores blank
                        // text and trims anything else before passing it to onCodeChange.
                        JoinBizCodeStep(
                            code = vm.codeInput,
                            error = vm.codeError,
                            previewing = vm.previewing,
                            onCodeChange = { vm.onCodeChange(it) },
                            onPaste = {
                                val text = clipboard.getText()?.text.orEmpty()
                                if (text.isNotBlank()) vm.onCodeChange(text.trim())
                            },
                            onLookUp = { AqHaptics.tap(view); vm.lookUp() },
                            onBack = onBack,
                        )
                    } else {
                        // The column fills narrow screens but is capped at 480 dp on wide ones,
                        // matching the cap on the code step so both steps line up.
                        Column(Modifier.fillMaxWidth().widthIn(max = 480.dp)) {
                            Spacer(Modifier.height(10.dp))
                            JoinBizPreviewCard(preview)

                            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                                // This button returns to the code step through vm.changeCode. The
                                // crossfade switches only once vm.preview reads as null.
                                AqGhostButton(
                                    "Use another link",
                                    onClick = { vm.changeCode() },
                                    icon = AqIcons3.link,
                                    tint = Aq.muted,
                                )
                            }

                            Column(
                                Modifier
                                    .fillMaxWidth()
                                    .aqCard(AqShapes.card)
                                    .padding(16.dp),
                            ) {
                                // The heading() semantics let screen-reader users jump between
                                // headings. The code step's title and the preview card's title are
                                // marked the same way.
                                Text(
                                    "Create your staff account",
                                    style = AqType.headline,
                                    color = Aq.text,
                                    modifier = Modifier.semantics { heading() },
                                )
                                Spacer(Modifier.height(14.dp))
                                // All three fields are disabled while vm.registering is true, so
                                // input cannot change during a request. The name field needs no
                                // focus requester because no key action moves focus back to it.
                                AqTextField(
                                    value = vm.name,
                                    onValueChange = { vm.onNameChange(it) },
                                    label = "Your name",
                                    placeholder = "Name customers will see",
                                    leadingIcon = AqIcons3.user,
                                    error = vm.nameError,
                                    keyboardOptions = KeyboardOptions(
                                        capitalization = KeyboardCapitalization.Words,
                                        imeAction = ImeAction.Next,
                                    ),
                                    keyboardActions = KeyboardActions(
                                        onNext = { emailFocus.requestFocus() },
                                    ),
                                    enabled = !vm.registering,
                                )

                                Spacer(Modifier.height(14.dp))
                                // The Email keyboard type is paired with a Next action that jumps
                                // focus to the password field through passwordFocus.
                                AqTextField(
                                    value = vm.email,
                                    onValueChange = { vm.onEmailChange(it) },
                                    label = "Email",
                                    placeholder = "name@company.com",
                                    leadingIcon = AqIcons3.mail,
                                    error = vm.emailError,
                                    keyboardOptions = KeyboardOptions(
                                        keyboardType = KeyboardType.Email,
                                        imeAction = ImeAction.Next,
                                    ),
                                    keyboardActions = KeyboardActions(
                                        onNext = { passwordFocus.requestFocus() },
                                    ),
                                    focusRequester = emailFocus,
                                    enabled = !vm.registering,
                                )
                                Spacer(Modifier.height(14.dp))
                                // Pressing Done on the keyboard calls vm.register(onJoined)
                                // directly. This is the same call as the button below, but without
                                // the confirm haptic.
                                AqTextField(
                                    value = vm.password,
                                    onValueChange = { vm.onPasswordChange(it) },
                                    label = "Password",
                                    placeholder = "At least 8 characters",
                                    leadingIcon = AqIcons3.lock,
                                    error = vm.passwordError,
                                    secure = true,
                                    keyboardOptions = KeyboardOptions(
                                        keyboardType = KeyboardType.Password,
                                        imeAction = ImeAction.Done,
                                    ),
                                    keyboardActions = KeyboardActions(
                                        onDone = { vm.register(onJoined) },
                                    ),
                                    focusRequester = passwordFocus,
                                    enabled = !vm.registering,
                                )

                                // The spacer sits inside let, so the 12 dp gap appears only when
                                // there is an error message to show.
                                vm.formError?.let { msg ->
                                    Spacer(Modifier.height(12.dp))
                                    AqNotice(msg, danger = true)
                                }

                                Spacer(Modifier.height(16.dp))
                                // While vm.registering holds, the label switches to "Creating
                                // account" and the loading flag is set. onJoined is passed to the
                                // view model rather than called here.
                                AqPrimaryButton(
                                    text = if (vm.registering) "Creating account" else "Create account",
                                    onClick = {
                                        AqHaptics.confirm(view)
                                        vm.register(onJoined)
                                    },
                                    loading = vm.registering,
                                    modifier = Modifier.fillMaxWidth(),
                                )
                                Spacer(Modifier.height(12.dp))
                                JoinBizLine(
                                    icon = AqIcons3.shieldCheck,
                                    text = "The owner approves new accounts. You'll get a notification when you can start.",
                                )
                            }

                            Spacer(Modifier.height(6.dp))
                            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                                // Sign-in reuses onBack, so it leaves this screen the same way as
                                // the top bar's back arrow.
                                AqGhostButton("Already have an account? Sign in", onClick = onBack)
                            }
                        }
                    }
                }
                // Applying windowInsetsPadding before height makes the spacer the navigation bar
                // inset plus 24 dp tall, so the last button can scroll clear of the system bar.
                Spacer(Modifier.windowInsetsPadding(WindowInsets.navigationBars).height(24.dp))
            }
        }
    }
}

/**
 * This first step holds no state of its own. It receives the code, error and previewing flag as
 * values and reports edits and presses through callbacks, which JoinBizScreen wires to the view
 * model.
 */
@Composable
private fun JoinBizCodeStep(
    code: String,
    error: String?,
    previewing: Boolean,
    onCodeChange: (String) -> Unit,
    onPaste: () -> Unit,
    onLookUp: () -> Unit,
    onBack: () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().widthIn(max = 480.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(28.dp))
        AqIconTile(AqIcons3.userPlus, tone = AqTone.Accent, size = 64.dp)
        Spacer(Modifier.height(18.dp))
        Text(
            "Join your team",
            style = AqType.title,
            color = Aq.text,
            textAlign = TextAlign.Center,
            modifier = Modifier.semantics { heading() },
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "Your business owner can send you a join link. Paste it here, or type the 12-character code.",
            style = AqType.callout,
            color = Aq.muted,
            textAlign = TextAlign.Center,
            modifier = Modifier.widthIn(max = 360.dp),
        )

        Spacer(Modifier.height(22.dp))
        Column(
            Modifier
                .fillMaxWidth()
                .aqCard(AqShapes.card)
                .padding(16.dp),
        ) {
            // The Uri keyboard suits pasted links, and the Go key runs the same lookup as the
            // Continue button. The field is locked while a lookup is in flight.
            AqTextField(
                value = code,
                onValueChange = onCodeChange,
                label = "Join link or code",
                placeholder = "joinlink.example/join/…",
                leadingIcon = AqIcons3.link,
                error = error,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Uri,
                    imeAction = ImeAction.Go,
                ),
                keyboardActions = KeyboardActions(onGo = { onLookUp() }),
                enabled = !previewing,
            )
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Paste is disabled during a lookup, like the field, so the code cannot change
                // mid-check.
                AqGhostButton(
                    "Paste",
                    onClick = onPaste,
                    enabled = !previewing,
                    icon = AqIcons3.copy,
                )
            }
            Spacer(Modifier.height(6.dp))
            // While previewing, the enabled condition is true whatever the code holds, so the
            // button does not switch to its disabled state during the lookup. Outside a lookup, an
            // empty or whitespace-only code such as "  " keeps it disabled.
            AqPrimaryButton(
                text = if (previewing) "Checking link" else "Continue",
                onClick = onLookUp,
                enabled = code.isNotBlank() || previewing,
                loading = previewing,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        Spacer(Modifier.height(16.dp))
        JoinBizLine(icon = AqIcons3.info, text = "No link yet? Ask the owner of your business for one.")
        Spacer(Modifier.height(8.dp))
        // This uses the same onBack exit as the form step's sign-in link.
        AqGhostButton("Already have an account? Sign in", onClick = onBack)
    }
}

/**
 * Summarises the resolved invite above the account form.
 */
@Composable
private fun JoinBizPreviewCard(p: JoinPreviewInfo) {
    // A blank business name falls back to "this business", so the heading reads "Join this
    // business".
    val business = p.businessName.ifBlank { "this business" }
    // A null owner name becomes an empty string, as does one made only of spaces after trimming.
    // Either case selects the generic sentence below; otherwise the name is shown without its
    // surrounding spaces.
    val owner = p.ownerName?.trim().orEmpty()
    AqHeroCard {
        Text("You are joining", style = AqType.subhead, color = Aq.onHeroMuted)
        Spacer(Modifier.height(6.dp))
        Text(
            "Join $business",
            style = AqType.titleMedium,
            color = Aq.onHero,
            modifier = Modifier.semantics { heading() },
        )
        Spacer(Modifier.height(4.dp))
        Text(
            if (owner.isEmpty()) "You were invited to create a staff account."
            else "$owner invited you to create a staff account.",
            style = AqType.callout,
            color = Aq.onHeroMuted,
        )
    }
}

/**
 * An icon-and-text note shown under the code step and under the account form.
 */
@Composable
private fun JoinBizLine(icon: ImageVector, text: String) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // contentDescription is null, so screen readers read only the text. The 1 dp top padding
        // nudges the 18 dp icon down beside the first line of text.
        Icon(icon, contentDescription = null, modifier = Modifier.padding(top = 1.dp).size(18.dp), tint = Aq.successText)
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text the remaining row width, so long notes wrap beside the icon
        // instead of running past the edge.
        Text(text, style = AqType.rowSubtitle, color = Aq.muted, modifier = Modifier.weight(1f))
    }
}
