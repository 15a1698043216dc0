/*
 * Renders the admin "More" tab as one scrolling column: a header with the signed-in user's avatar,
 * name, email and a fixed role tag, two cards of navigation rows, a sign-out button and a version
 * caption. The user and sign-out progress come from the view model's flows, and navigation comes
 * from the AdminNav callbacks passed in. Sign-out takes two steps: the button only opens a
 * confirmation dialog, and confirming calls model.signOut, whose completion callback closes the
 * dialog and then calls onSignedOut. The signingOut flag drives the loading state of both the
 * button and the dialog.
 */
package com.pelnotix.staff.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelnotix.staff.data.Links
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqAvatar
import com.pelnotix.staff.ui.theme.AqCard
import com.pelnotix.staff.ui.theme.AqDestructiveButton
import com.pelnotix.staff.ui.theme.AqHeroHeader
import com.pelnotix.staff.ui.theme.AqListRow
import com.pelnotix.staff.ui.theme.AqSectionHeader
import com.pelnotix.staff.ui.theme.AqTag
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqType

/** More — account, the admin's platform tools, appearance, and sign out. */
@Composable
fun AdminMoreScreen(
    nav: AdminNav,
    onSignedOut: () -> Unit,
    model: AdminMoreViewModel = viewModel(),
) {
    // The user can be null, for example before it has loaded, so every use below has a fallback
    // instead of assuming a profile exists.
    val currentUser by model.user.collectAsStateWithLifecycle()
    val signingOut by model.signingOut.collectAsStateWithLifecycle()
    // Whether the dialog is open lives only in this composable; the view model never sees it.
    var confirmOpen by remember { mutableStateOf(false) }
    // The context is read here because LocalContext can only be read during composition, not
    // inside the row's onClick lambda later on.
    val ctx = LocalContext.current

    // The scroll is applied to the whole column, so the header scrolls away with the content
    // rather than staying pinned.
    Column(modifier = Modifier.fillMaxSize().background(Aq.sand).verticalScroll(rememberScrollState())) {
        AqHeroHeader {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 60.dp)
                    .padding(start = 20.dp, top = 4.dp, end = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the title take all the row's free width, and heading() marks it
                // as a heading for accessibility services.
                Text(
                    text = "More",
                    modifier = Modifier.weight(1f).semantics { heading() },
                    color = LocalContentColor.current,
                    style = AqType.largeTitle,
                )
            }

            // Profile.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, end = 20.dp, top = 2.dp, bottom = 18.dp)
                    .adminEnter(0),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // With no user loaded, the avatar gets the name "Admin" and seed 0L, so the
                // placeholder is the same on every visit.
                AqAvatar(currentUser?.avatarUrl, currentUser?.name ?: "Admin", seed = currentUser?.id ?: 0L, size = 84.dp, squircle = true)
                Spacer(Modifier.height(10.dp))
                // orEmpty then ifBlank turns a null, empty or whitespace-only name into "Admin".
                Text(
                    text = currentUser?.name.orEmpty().ifBlank { "Admin" },
                    color = LocalContentColor.current,
                    style = AqType.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The spacer sits inside this check, so a missing or blank email removes the whole
                // line and leaves no gap.
                if (currentUser != null && currentUser!!.email.isNotBlank()) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = currentUser!!.email,
                        color = Aq.muted,
                        style = AqType.callout,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    AqTag("Platform admin", tone = AqTone.Secondary)
                }
            }
        }

        AqSectionHeader("Platform")
        AqCard(modifier = Modifier.adminEnter(1), horizontalPadding = 14.dp, verticalPadding = 8.dp) {
            // Each row's onClick is the AdminNav callback itself, passed through without a
            // wrapper.
            AqListRow(icon = AqIcons3.download, title = "App releases", onClick = nav.openReleases, subtitle = "Versions, required updates, install counts")
            AqListRow(icon = AqIcons3.sliders, title = "Global defaults", onClick = nav.openDefaults, subtitle = "Settings new businesses start with")
            AqListRow(icon = AqIcons3.megaphone, title = "Announcements", onClick = nav.openAnnouncements, subtitle = "A banner on every owner's home")
            AqListRow(icon = AqIcons3.plus, title = "Add business", onClick = nav.createBusiness, subtitle = "A new business with its owner account")
        }

        AqSectionHeader("App")
        AqCard(modifier = Modifier.adminEnter(2), horizontalPadding = 14.dp, verticalPadding = 8.dp) {
            AqListRow(icon = AqIcons3.palette, title = "Appearance", onClick = nav.openAppearance, subtitle = "Light, dark, accent and text size")
            // The address is Links.website with "/admin" appended, opened through adminOpenUrl
            // with the context captured above.
            AqListRow(
                icon = AqIcons3.globe,
                title = "Admin on the website",
                onClick = { adminOpenUrl(ctx, Links.website + "/admin") },
                subtitle = "Upload app versions and manage from a computer",
            )
        }

        AqCard(horizontalPadding = 14.dp, verticalPadding = 12.dp) { }

        Spacer(Modifier.height(20.dp))
        // Tapping only opens the confirmation. The button shows loading while a sign-out started
        // from the dialog is running.
        AqDestructiveButton(
            text = "Sign out",
            onClick = { confirmOpen = true },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp),
            loading = signingOut,
            icon = AqIcons3.logout,
        )

        Spacer(Modifier.height(12.dp))
        Text(
            text = "Pelnotix v3.3.9 \u00B7 build 9",
            color = Aq.textMuted,
            style = AqType.caption,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(32.dp))
    }

    // The dialog is composed after the column, outside the scroll, so its position does not depend
    // on the scroll offset.
    if (confirmOpen) {
        // Confirming leaves the dialog open, showing loading, until signOut calls back. Only then
        // is it closed and onSignedOut called, so navigation waits for sign-out to finish.
        // Dismissing just closes it.
        AdminConfirmDialog(
            title = "Sign out?",
            message = "You will need your email and password to sign in again.",
            confirmLabel = "Sign out",
            destructive = true,
            loading = signingOut,
            onConfirm = {
                model.signOut { confirmOpen = false; onSignedOut() }
            },
            onDismiss = { confirmOpen = false },
        )
    }
}
