/*
 * Builds the staff sign-in screen in Compose: a brand hero above a sheet that rises into place and
 * holds the credential fields, a remember-email toggle, sign-out and error messages, and links for
 * password reset, joining and install help. LoginViewModel owns the form state; the screen reads
 * its fields while composing and sends edits, the remember toggle, notice dismissal and submit
 * back to it, handing afterLogin to submit. One enter value, animated from 0 to 1 after the first
 * composition, drives both the hero's fade and scale and the sheet's slide and fade. Each text
 * field carries a modifier that registers an autofill node with its window bounds and requests
 * autofill while the field is focused. Filled values go back through the same view model calls as
 * typed ones. Private helpers draw the join card, remember row, notice banner, inline error and
 * trust lines.
 */
package com.pelnotix.staff.ui.login

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.AutofillNode
import androidx.compose.ui.autofill.AutofillType
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalAutofill
import androidx.compose.ui.platform.LocalAutofillTree
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelnotix.staff.getApp
import com.pelnotix.staff.data.Links
import com.pelnotix.staff.data.SessionGuard
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqBrandHero
import com.pelnotix.staff.ui.theme.AqCheckCircle
import com.pelnotix.staff.ui.theme.AqElevation
import com.pelnotix.staff.ui.theme.AqGhostButton
import com.pelnotix.staff.ui.theme.AqHaptics
import com.pelnotix.staff.ui.theme.AqIconTile
import com.pelnotix.staff.ui.theme.AqMotion
import com.pelnotix.staff.ui.theme.AqPrimaryButton
import com.pelnotix.staff.ui.theme.AqSecondaryButton
import com.pelnotix.staff.ui.theme.AqShapes
import com.pelnotix.staff.ui.theme.AqTextField
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.theme.aqShadow
import com.pelnotix.staff.util.ShellIntents

/** Email and password sign-in screen. Each field registers its own autofill
 * node and forwards its window bounds so autofill can identify the credential pair. */
internal val LOGIN_ACCOUNT_CODES = setOf(
    "approval_rejected",
    "business_disabled",
    "update_required",
)

/** User-facing text for an account-state code that blocks sign-in. */
internal fun loginAccountText(code: String): String = when (code) {
    "approval_rejected" -> "Your request to join was declined."
    "business_disabled" -> "This business is turned off. Please contact the platform admin."
    else -> "Please update the Pelnotix app to sign in."
}

/**
 * Maps a sign-out code to the notice heading; null or any code not listed, such as a revoked
 * session, falls back to "Signed out".
 */
private fun loginNoticeTitle(code: String?): String = when (code) {
    "approval_rejected" -> "Request declined"
    "account_disabled" -> "Account turned off"
    "business_disabled" -> "Business turned off"
    else -> "Signed out"
}

/**
 * sessionEnded only affects the notice when the model has no signOutNotice of its own, and onJoin
 * defaults to doing nothing, so callers may omit both.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun LoginScreen(
    afterLogin: () -> Unit,
    /** True when the session was ended remotely; shows the revoked-session
     * reason if the view model has no notice of its own. */
    sessionEnded: Boolean = false,
    model: LoginViewModel = viewModel(),
    /** Called when the user taps "Join a business". */
    onJoin: () -> Unit = {},
) {
    val context = LocalContext.current
    val app = getApp(context)
    val store = app.store
    val view = LocalView.current
    val density = LocalDensity.current
    // Wraps the view model call once so the password field's Done key and the primary button share
    // one path that hands afterLogin to the model.
    val submit = { model.submit(afterLogin) }
    val passwordFocus = remember { FocusRequester() }
    // The keyboard counts as open when the IME inset has a nonzero bottom in pixels; compact mode
    // then drops the hero tagline and shrinks the hero from 84dp to 64dp.
    val compactLogin = WindowInsets.ime.getBottom(density) > 0
    // shown starts false and is flipped to true by an effect that runs once after the first
    // composition, so the animation has a 0 frame to start from; starting at true would skip the
    // entrance.
    var shown by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { shown = true }
    // Entrance animation: the hero fades and settles while the sheet rises.
    val enter by animateFloatAsState(
        if (shown) 1f else 0f,
        animationSpec = AqMotion.slow(),
        label = "loginEnter",
    )
    // Keyed on the failure count, so the reject haptic runs each time the count changes to a
    // positive value, while the starting 0 or a reset to 0 stays silent.
    LaunchedEffect(model.failures) {
        if (model.failures > 0) AqHaptics.reject(view)
    }

    // The view model's own notice wins; otherwise a remotely ended session
    // shows the revoked-token reason.
    val notice = model.signOutNotice ?: if (sessionEnded) SessionGuard.reasonText("token_revoked") else null
    // imePadding together with vertical scrolling lets the user scroll the sheet's lower controls
    // into view above an open keyboard.
    Column(
        Modifier.fillMaxSize().background(Aq.surface).imePadding()
            .verticalScroll(rememberScrollState()),
    ) {
        AqBrandHero(
            Modifier.graphicsLayer {
                // At enter 0 the hero sits at 40% alpha and 96% scale; at 0.5 it is 0.7 alpha and
                // 0.98 scale; at 1 both reach 1.
                alpha = 0.4f + enter * 0.6f
                scaleX = 0.96f + enter * 0.04f
                // Copies the scaleX just set above so the hero scales uniformly.
                scaleY = scaleX
            },
            "Staff app",
            if (compactLogin) null else "Your customers, one calm inbox.",
            if (compactLogin) 64.dp else 84.dp,
        )

        // The negative offset pulls the sheet 36dp up so it overlaps the bottom of the hero.
        Column(
            Modifier.fillMaxWidth().offset(y = (-36).dp).graphicsLayer {
                // The sheet starts 48dp below its resting place and fully transparent, reaching 0
                // offset and full alpha at enter 1; graphics-layer changes do not alter layout, so
                // the scroll content does not shift while it animates.
                translationY = (1f - enter) * 48.dp.toPx()
                alpha = enter
            }.aqShadow(AqElevation.E3, AqShapes.sheet)
                .clip(AqShapes.sheet).background(Aq.surface)
                .padding(horizontal = 24.dp),
        ) {
            // Centered 40 by 4dp pill that draws a handle bar at the top of the sheet; it has no
            // click or drag handling.
            Box(Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 18.dp), contentAlignment = Alignment.Center) {
                Box(Modifier.size(40.dp, 4.dp).background(Aq.border, AqShapes.pill))
            }

            // Explains why the user was signed out; dismissible.
            if (notice != null && !model.noticeDismissed) {
                // The model's code picks the title only when the model itself supplied the notice;
                // a notice coming from sessionEnded gets null and therefore the "Signed out" title
                // even if a code is set.
                LoginNotice(
                    title = loginNoticeTitle(if (model.signOutNotice != null) model.signOutCode else null),
                    message = notice,
                    warning = model.signOutCode in setOf("account_disabled", "approval_rejected", "business_disabled"),
                    onDismiss = { model.noticeDismissed = true },
                )
                Spacer(Modifier.height(18.dp))
            }

            // Heading semantics let screen reader users jump straight to the form title.
            Text(
                "Sign in",
                style = AqType.title,
                color = Aq.text,
                modifier = Modifier.semantics { heading() },
            )
            Spacer(Modifier.height(4.dp))
            Text("Use the email your owner gave you.", style = AqType.callout, color = Aq.muted)

            Spacer(Modifier.height(20.dp))
            // Typing and autofill both go through onEmailChange, so a filled email gets the same
            // handling as a typed one.
            AqTextField(
                value = model.email,
                onValueChange = { model.onEmailChange(it) },
                modifier = Modifier.loginAutofill(
                    listOf(AutofillType.EmailAddress, AutofillType.Username),
                    onFill = { model.onEmailChange(it) },
                ),
                label = "Email",
                placeholder = "name@company.com",
                leadingIcon = AqIcons3.mail,
                error = model.emailError,
                enabled = !model.loading,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = { passwordFocus.requestFocus() }),
            )

            Spacer(Modifier.height(16.dp))
            AqTextField(
                value = model.password,
                onValueChange = { model.onPasswordChange(it) },
                modifier = Modifier
                    .loginAutofill(listOf(AutofillType.Password), onFill = { model.onPasswordChange(it) }),
                label = "Password",
                placeholder = "Your password",
                leadingIcon = AqIcons3.lock,
                secure = true,
                error = model.passwordError,
                enabled = !model.loading,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { submit() }),
                focusRequester = passwordFocus,
            )

            Spacer(Modifier.height(12.dp))
            // A tap plays the tap haptic and then flips model.remember directly; the row ignores
            // taps while a request is loading.
            LoginRememberRow(
                checked = model.remember,
                enabled = !model.loading,
                onToggle = {
                    AqHaptics.tap(view)
                    model.remember = !model.remember
                },
            )
            // Shown only while the model holds an error; offline switches it from danger to
            // warning styling and icon.
            model.error?.let {
                Spacer(Modifier.height(10.dp))
                LoginInlineMessage(message = it, offline = model.offline)
            }

            Spacer(Modifier.height(18.dp))
            AqPrimaryButton(
                if (model.loading) "Signing in" else "Sign in",
                submit,
                modifier = Modifier.fillMaxWidth(),
                enabled = model.canSubmit || model.loading,
                loading = model.loading,
            )
            Spacer(Modifier.height(6.dp))
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                AqGhostButton(
                    "Forgot password?",
                    { ShellIntents.openUrl(context, Links.forgotPassword) },
                )
            }
            Spacer(Modifier.height(6.dp))
            // Plays the tap haptic before calling onJoin; the card's button is disabled while
            // loading.
            LoginJoinCard(onJoin = { AqHaptics.tap(view); onJoin() }, enabled = !model.loading)

            Spacer(Modifier.height(14.dp))
            LoginTrustLine(
                icon = AqIcons3.shieldCheck,
                text = "You stay signed in on this phone until you sign out yourself.",
            )
            // The app-lock note appears only when the store reports app lock enabled at the time
            // of composition.
            if (store.appLockEnabled) {
                Spacer(Modifier.height(10.dp))
                LoginTrustLine(
                    icon = AqIcons3.lock,
                    text = "App lock is on. After you sign in, Pelnotix opens with your fingerprint, face or PIN.",
                )
            }

            Spacer(Modifier.height(22.dp))
            // A 1dp full-width divider separates the main form from the help link and caption.
            Box(Modifier.fillMaxWidth().height(1.dp).background(Aq.divider))
            Spacer(Modifier.height(8.dp))
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                AqGhostButton(
                    "Need help installing or signing in?",
                    { ShellIntents.openUrl(context, Links.install) },
                    icon = AqIcons3.info,
                    tint = Aq.muted,
                )
            }
            Text(
                "Admin, owner and staff use the same sign-in \u00b7 v3.3.9",
                style = AqType.caption,
                color = Aq.textMuted,
                modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
                textAlign = TextAlign.Center,
            )
            // The bottom spacer adds the navigation bar inset plus 16dp so the caption is not
            // covered by the system bar.
            Spacer(Modifier.windowInsetsPadding(WindowInsets.navigationBars).height(16.dp))
        }
    }
}

/**
 * "New to a team?" card inviting users without an account to join a business.
 */
@Composable
private fun LoginJoinCard(onJoin: () -> Unit, enabled: Boolean) {
    val shape = AqShapes.field
    Column(
        Modifier.fillMaxWidth().clip(shape).background(Aq.surfaceSunken)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AqIconTile(AqIcons3.userPlus, tone = AqTone.Secondary, size = 34.dp)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column the width left after the 34dp tile and 12dp spacer,
            // so the subtitle wraps instead of pushing the row wider.
            Column(Modifier.weight(1f)) {
                Text("New to a team?", style = AqType.rowTitleStrong, color = Aq.text)
                Text(
                    "Got a join link from your business? Open it to create your account.",
                    style = AqType.rowSubtitle,
                    color = Aq.muted,
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        AqSecondaryButton(
            "Join a business",
            onJoin,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            icon = AqIcons3.arrowRight,
        )
    }
}

/**
 * The whole row is one clickable with the checkbox role and a minimum 48dp height, so tapping the
 * text toggles it too; AqCheckCircle only draws the checked state.
 */
@Composable
private fun LoginRememberRow(checked: Boolean, enabled: Boolean, onToggle: () -> Unit) {
    Row(
        Modifier.heightIn(min = 48.dp).clip(AqShapes.buttonSmall)
            .clickable(
                enabled = enabled,
                role = Role.Checkbox,
                onClickLabel = "Remember email",
                onClick = onToggle,
            )
            .padding(start = 2.dp, end = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AqCheckCircle(checked)
        Spacer(Modifier.width(10.dp))
        Column {
            Text("Remember my email", style = AqType.rowTitle, color = Aq.text)
            Text(
                "Only the email is kept, never the password",
                style = AqType.rowSubtitle,
                color = Aq.textMuted,
            )
        }
    }
}

/**
 * Dismissible banner: warning selects the warning tint, text color, userX icon and warning tone,
 * otherwise the info tint, info text color, logout icon and info tone.
 */
@Composable
private fun LoginNotice(title: String, message: String, warning: Boolean, onDismiss: () -> Unit) {
    val background = if (warning) Aq.warningTint else Aq.infoTint
    val foreground = if (warning) Aq.warningText else Aq.infoText
    // mergeDescendants with an empty block makes the title and message read as one accessibility
    // element.
    Row(
        Modifier.fillMaxWidth().clip(AqShapes.field).background(background)
            .semantics(mergeDescendants = true) {}
            .padding(start = 12.dp, top = 10.dp, end = 2.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AqIconTile(
            icon = if (warning) AqIcons3.userX else AqIcons3.logout,
            tone = if (warning) AqTone.Warning else AqTone.Info,
            size = 34.dp,
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, style = AqType.subhead, color = foreground)
            Text(message, style = AqType.rowSubtitle, color = foreground)
        }
        // The close target is 48dp square around an 18dp icon, and onDismiss is the only way to
        // hide the banner from here.
        Box(
            Modifier.size(48.dp).clip(AqShapes.pill)
                .clickable(role = Role.Button, onClickLabel = "Close message", onClick = onDismiss),
            contentAlignment = Alignment.Center,
        ) {
            Icon(AqIcons3.close, "Close message", Modifier.size(18.dp), tint = foreground)
        }
    }
}

@Composable
private fun LoginInlineMessage(message: String, offline: Boolean) {
    // revealed is remembered per message, so a new message text starts fresh at false and the
    // effect flips it to true, replaying the reveal; recomposing with the same text keeps it
    // visible without replaying.
    val revealed = remember(message) { mutableStateOf(false) }
    LaunchedEffect(message) { revealed.value = true }
    val reveal by animateFloatAsState(
        if (revealed.value) 1f else 0f,
        animationSpec = AqMotion.medium(),
        label = "loginError",
    )
    // offline chooses warning colors and the globe icon; any other error uses danger colors and
    // the alert icon.
    val background = if (offline) Aq.warningTint else Aq.dangerTint
    val foreground = if (offline) Aq.warningText else Aq.dangerText
    Row(
        Modifier.fillMaxWidth().graphicsLayer {
            alpha = reveal
            // At reveal 0 the row is drawn 6dp above its place and transparent; it slides down to
            // 0 as reveal reaches 1.
            translationY = (1f - reveal) * -(6.dp.toPx())
        }.clip(AqShapes.field).background(background)
            .semantics(mergeDescendants = true) {}.padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            if (offline) AqIcons3.globe else AqIcons3.alert,
            contentDescription = if (offline) "Connection problem" else "Error",
            tint = foreground,
            modifier = Modifier.padding(top = 1.dp).size(18.dp),
        )
        Spacer(Modifier.width(10.dp))
        Text(message, style = AqType.rowSubtitle, color = foreground, modifier = Modifier.weight(1f))
    }
}

/**
 * The icon has no content description, so screen readers read only the text; the text takes the
 * width left after the icon and spacer.
 */
@Composable
private fun LoginTrustLine(icon: ImageVector, text: String) {
    Row(
        Modifier.fillMaxWidth().widthIn(max = 480.dp).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(icon, contentDescription = null, tint = Aq.successText, modifier = Modifier.padding(top = 1.dp).size(18.dp))
        Spacer(Modifier.width(10.dp))
        Text(text, style = AqType.rowSubtitle, color = Aq.muted, modifier = Modifier.weight(1f))
    }
}

// Registers an autofill node for this field and requests autofill while it has focus.
@OptIn(ExperimentalComposeUiApi::class)
private fun Modifier.loginAutofill(types: List<AutofillType>, onFill: (String) -> Unit): Modifier = composed {
    val autofill = LocalAutofill.current
    val tree = LocalAutofillTree.current
    val currentOnFill by rememberUpdatedState(onFill)
    // The node is remembered without keys, so the types passed on the first composition stay in
    // use even if later calls pass others.
    val node = remember {
        AutofillNode(autofillTypes = types, onFill = { currentOnFill(it) })
    }
    // Keying on the node adds it to the autofill tree once rather than on every recomposition.
    remember(node) { tree += node }

    this
        .onGloballyPositioned { node.boundingBox = it.boundsInWindow() }
        .onFocusChanged {
            // Autofill is requested when the field gains focus and cancelled when it loses it;
            // when no autofill is available the safe calls make both do nothing.
            if (it.hasFocus) {
                autofill?.requestAutofillForNode(node)
            } else {
                autofill?.cancelAutofillForNode(node)
            }
        }
}
