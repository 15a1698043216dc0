/*
 * Edits the social links shown on a customer chat page, through a dialog that loads the saved
 * links and allowed platforms once and saves them all in one request. The dialog keeps the links
 * as a state list of mutable rows. Each row editor writes its platform, url and error straight
 * onto its shared row object. On save, blank rows are dropped, and server field errors keyed like
 * links.N.url are mapped back to the row they came from through (row index, row) pairs. Any other
 * error shows as a form notice. socialIcon and socialHint turn a platform id into an icon and a
 * placeholder, and unknown ids fall back to a globe icon and a website hint.
 */
package com.pelnotix.staff.ui.me

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.pelnotix.staff.getApp
import com.pelnotix.staff.data.ApiException
import com.pelnotix.staff.data.saveSocialLinks
import com.pelnotix.staff.data.socialInfo
import com.pelnotix.staff.data.SocialInfo
import com.pelnotix.staff.data.SocialPlatform
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqIconButton
import com.pelnotix.staff.ui.theme.AqDialog
import com.pelnotix.staff.ui.theme.AqNotice
import com.pelnotix.staff.ui.theme.AqTextField
import com.pelnotix.staff.ui.theme.AqType

import kotlinx.coroutines.launch

/** Map our platform ids to the icon we show. */
fun socialIcon(platform: String): ImageVector = when (platform) {
    "whatsapp" -> AqIcons3.chat
    "facebook" -> AqIcons3.users
    "instagram" -> AqIcons3.camera
    "telegram" -> AqIcons3.send
    "youtube", "tiktok" -> AqIcons3.play
    "x" -> AqIcons3.at
    "linkedin" -> AqIcons3.link
    else -> AqIcons3.globe
}

/** Placeholder hint per platform. */
private fun socialHint(platform: String): String = when (platform) {
    "telegram" -> "@yourname or t.me/yourname"
    "whatsapp" -> "+923001234567"
    "facebook" -> "https://facebook.com/yourpage"
    "instagram" -> "@yourname or instagram.com/yourname"
    "tiktok", "x" -> "@yourname"
    "youtube" -> "youtube.com/@yourchannel"
    "linkedin" -> "linkedin.com/in/yourname"
    else -> "https://yourwebsite.com"
}

/**
 * Edit the social links that appear as buttons on the customer chat page.
 * Loads the saved links, lets the user pick a platform and type a URL/handle
 * per row, then saves them all at once and passes the saved link count to [onSaved].
 */
@Composable
fun MeSocialDialog(onSaved: (count: Int) -> Unit, onDismiss: () -> Unit) {
    val app = LocalContext.current.getApp()
    val api = app.api
    val scope = rememberCoroutineScope()

    // A snapshot state list, so adding, removing or clearing rows recomposes the editor list.
    val rows = remember { mutableStateListOf<SocialRow>() }
    var platforms by remember { mutableStateOf(SocialInfo.DEFAULT_PLATFORMS) }
    // Stays 3 until the load replaces it with the server's max. It caps both the loaded rows and
    // the Add link button.
    var maxLinks by remember { mutableStateOf(3) }
    // Starts true so a spinner shows and Save stays disabled until the load effect finishes,
    // whether or not it succeeds.
    var loading by remember { mutableStateOf(true) }
    // True while a save request runs. It blocks dismissing, editing, removing, adding and a second
    // save.
    var busy by remember { mutableStateOf(false) }
    var formError by remember { mutableStateOf<String?>(null) }

    /** Load the saved links and the platform list once. */
    LaunchedEffect(Unit) {
        try {
            val info = api.socialInfo()
            platforms = info.platforms
            maxLinks = info.max
            rows.clear()
            // Extra links beyond the server max are trimmed. For example, 5 saved links with max 3
            // give only the first 3 rows.
            info.links.take(info.max).forEach { rows.add(SocialRow(it.platform, it.url)) }
        } catch (e: ApiException) {
            // Server errors show their own message, and the generic text is used only when that
            // message is null.
            formError = e.message ?: "Could not load your links."
        } catch (e: Exception) {
            formError = "Could not load your links."
        }
        // Cleared on both paths, so after a failed load the dialog is still usable with no rows.
        loading = false
    }

    fun save() {
        // Ignores taps while a save is running or the data is still loading.
        if (busy || loading) return
        // Clears errors from the previous attempt before sending again.
        rows.forEach { it.error = null }
        formError = null
        // Only save rows that have a URL. Keep the (global index, row) pairing
        // so a per-row server error (links.N.*) still lands on the right field.
        val kept = rows.mapIndexed { i, r -> i to r }.filter { it.second.url.trim().isNotEmpty() }
        busy = true
        scope.launch {
            try {
                // Sends (platform, trimmed url) pairs in row order. The size of the returned list
                // is what onSaved receives as the count.
                val result = api.saveSocialLinks(kept.map { it.second.platform to it.second.url.trim() })
                busy = false
                onSaved(result.size)
            } catch (e: ApiException) {
                busy = false
                // map links.N.(url|platform) errors back to the right row
                var mapped = false
                e.errors?.let { err ->
                    val it = err.keys()
                    while (it.hasNext()) {
                        val key = it.next()
                        val msg = err.optJSONArray(key)?.optString(0) ?: continue
                        // Only keys of the exact form links.<digits>.url or
                        // links.<digits>.platform carry a row index. Any other key lands in
                        // formError, and the last such key wins.
                        val m = Regex("""^links\.(\d+)\.(url|platform)$""").find(key)
                        val serverIdx = m?.groupValues?.get(1)?.toIntOrNull()
                        if (serverIdx != null && serverIdx < kept.size) {
                            // The server index counts kept rows only. With rows [facebook "a",
                            // instagram "", telegram "b"], kept is [(0, facebook), (2, telegram)],
                            // so links.1.url gives kept[1].first = 2 and the message goes on the
                            // telegram row.
                            rows[kept[serverIdx].first].error = msg
                        } else formError = msg
                        mapped = true
                    }
                }
                // Used only when no field error had a message; then the exception message or a
                // generic text is shown.
                if (!mapped) formError = e.message ?: "Could not save. Try again."
            } catch (e: Exception) {
                busy = false
                formError = "No connection. Try again."
            }
        }
    }

    // Dismissing does nothing while a save is in flight.
    AqDialog(
        onDismiss = { if (!busy) onDismiss() },
        title = "Social links",
        body = "Customers see these as buttons under your name on your chat page. Up to $maxLinks.",
        confirmLabel = "Save",
        onConfirm = { save() },
        busy = busy,
        confirmEnabled = !loading,
        content = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                if (loading) {
                    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Aq.accent, strokeWidth = 2.dp)
                    }
                } else {
                    if (rows.isEmpty()) {
                        Text("No links yet.", color = Aq.muted, style = AqType.rowSubtitle)
                    }
                    // Removal uses the index from this composition. Later rows shift up by one and
                    // recompose with their new indices.
                    rows.forEachIndexed { index, row ->
                        SocialRowEditor(
                            row = row,
                            platforms = platforms,
                            enabled = !busy,
                            onRemove = { if (!busy) rows.removeAt(index) },
                        )
                    }
                    // The Add link button disappears once the row count reaches maxLinks.
                    if (rows.size < maxLinks) {
                        Row(
                            modifier = Modifier
                                .clip(RoundedCornerShape(10.dp))
                                .clickable(enabled = !busy) {
                                    // default new row to a platform not used yet
                                    val used = rows.map { it.platform }
                                    // Picks the first preset id not already used by a row. With
                                    // facebook and instagram present, the new row gets telegram.
                                    // If all five are used, it falls back to website.
                                    val def = listOf("facebook", "instagram", "telegram", "whatsapp", "website")
                                        .firstOrNull { it !in used } ?: "website"
                                    rows.add(SocialRow(def, ""))
                                }
                                .padding(horizontal = 8.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(AqIcons3.plus, null, Modifier.size(18.dp), tint = Aq.accent)
                            Spacer(Modifier.width(6.dp))
                            Text("Add link", color = Aq.accent, style = AqType.rowTitle)
                        }
                    }
                }
                // Load and save failures both appear here, below the rows or the spinner.
                formError?.let { AqNotice(text = it) }
            }
        },
    )
}

/** One editable link row: a platform picker chip + a URL/handle field + remove. */
@Composable
private fun SocialRowEditor(
    row: SocialRow,
    platforms: List<SocialPlatform>,
    enabled: Boolean,
    onRemove: () -> Unit,
) {
    // Each row editor keeps its own menu open flag.
    var menuOpen by remember { mutableStateOf(false) }
    // If the row's platform id is missing from the server list, the raw id is shown as the label.
    val label = platforms.firstOrNull { it.id == row.platform }?.label ?: row.platform

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // platform picker
            Box {
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(Aq.accentSoft)
                        .clickable(enabled = enabled) { menuOpen = true }
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(socialIcon(row.platform), null, Modifier.size(18.dp), tint = Aq.accent)
                    Spacer(Modifier.width(6.dp))
                    // The chip shows the platform label with a down arrow. Tapping it opens the
                    // menu below when editing is enabled.
                    Text("$label ▾", color = Aq.ink, style = AqType.rowTitle)
                }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    // Picking a platform also clears that row's error, since a platform error may
                    // no longer apply.
                    platforms.forEach { p ->
                        DropdownMenuItem(
                            text = { Text(p.label) },
                            leadingIcon = { Icon(socialIcon(p.id), null, Modifier.size(18.dp)) },
                            onClick = {
                                row.platform = p.id
                                row.error = null
                                menuOpen = false
                            },
                        )
                    }
                }
            }
            // The weighted spacer pushes the remove button to the far end of the row.
            Spacer(Modifier.weight(1f))
            AqIconButton(
                icon = AqIcons3.close,
                contentDescription = "Remove $label link",
                onClick = onRemove,
                enabled = enabled,
            )
        }
        // Typing clears the row's server error. Input is capped at 300 characters, and the
        // placeholder follows the chosen platform.
        AqTextField(
            value = row.url,
            onValueChange = { row.url = it; row.error = null },
            placeholder = socialHint(row.platform),
            maxLength = 300,
            enabled = enabled,
            error = row.error,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Done),
        )
    }
}
