/*
 * Builds the Notifications section of the Me screen as an object that is itself a composable
 * ColumnScope content function, so a caller can pass it wherever column content is expected. Sound
 * settings go through MeViewModel. Quiet hours use MutableState holders the caller passes in: the
 * quiet switch writes both its holder and store.quietOn, and the Starts and Ends rows only raise
 * pickFromState or pickToState. The theme labels come from ThemeState, and the notification,
 * health and battery rows reflect the notificationsOn, problems and batteryOk values given at
 * construction.
 */
package com.pelnotix.staff.ui.me

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.data.Store
import com.pelnotix.staff.push.NotifFix
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.main.ShellActions
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqChipItem
import com.pelnotix.staff.ui.theme.AqFilterChips
import com.pelnotix.staff.ui.theme.AqSwitchRow
import com.pelnotix.staff.ui.theme.AqTone
import com.pelnotix.staff.ui.theme.AqType
import com.pelnotix.staff.ui.theme.ThemeState

/**
 * The Notifications section rows: an Appearance quick-link, the delivery-status
 * row, the sound switch with its tone chips, the quiet-hours switch with its
 * time rows, the notification-health and background-activity rows. Quiet-hours
 * toggles write through to the Store.
 */
private class NotificationRowsContent(
    private val actions: ShellActions,
    private val notificationsOn: Boolean,
    private val ctx: Context,
    private val vm: MeViewModel,
    private val store: Store,
    private val problems: Int,
    private val batteryOk: Boolean,
    private val quietOnState: MutableState<Boolean>,
    private val quietFromState: MutableIntState,
    private val quietToState: MutableIntState,
    private val pickFromState: MutableState<Boolean>,
    private val pickToState: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // with(scope) makes the ColumnScope the receiver, so the row calls below run inside the
        // column the caller opened.
        with(scope) {
            // The subtitle joins the mode label, the accent option's label and the wallpaper label
            // with " · " separators, in that order.
            MeRow(
                AqIcons3.palette,
                "Appearance",
                actions.openAppearance,
                // Summarises the three Appearance controls: mode, accent and wallpaper.
                subtitle = "${meModeLabel(ThemeState.mode)} · " +
                    "${ThemeState.optionFor(ThemeState.accent).label} · " +
                    meWallpaperLabel(ThemeState.wallpaper),
                tone = AqTone.Secondary,
            )
            MeDivider()
            // Every part of this row follows notificationsOn: the icon, title, subtitle and tone
            // switch between success and warning, and the Off tag appears only when notifications
            // are off. The tap target is the same in both states.
            MeRow(
                if (notificationsOn) AqIcons3.bell else AqIcons3.bellOff,
                if (notificationsOn) "Notifications are on"
                else "Notifications are off",
                // Opens the phone's notification settings for the app.
                { NotifFix.appNotificationSettings(ctx) },
                subtitle = if (notificationsOn) "Open the phone's notification settings"
                else "You will not hear about new messages. Tap to turn them on.",
                tone = if (notificationsOn) AqTone.Success else AqTone.Warning,
                tag = if (notificationsOn) null else "Off",
                tagTone = AqTone.Warning,
            )
            MeDivider()
            // Message sound. The switch turns the sound on and off; the chips below
            // pick the tone.
            AqSwitchRow(
                label = "Message sound",
                checked = vm.soundOn,
                onCheckedChange = { vm.setSound(it) },
                subtitle = if (vm.soundOn) "Plays for new messages"
                else "Messages arrive silently",
                icon = AqIcons3.bell,
                horizontalPadding = 16.dp,
            )
            // The tone chips and the hint below exist only while sound is on, so turning the
            // switch off removes them from the column rather than disabling them.
            if (vm.soundOn) {
                // There is one chip per key in Store.TONES, in that order. A key missing from
                // TONE_LABELS is shown by its raw key, and the chip equal to vm.tone is the
                // selected one.
                AqFilterChips(
                    items = Store.TONES.map { key -> AqChipItem(key, TONE_LABELS[key] ?: key) },
                    selected = vm.tone,
                    onSelect = { vm.pickTone(it) },
                    contentPadding = PaddingValues(start = 64.dp, end = 16.dp),
                )
                Text(
                    // Distinguishes "inherit the owner's default" from "a preference
                    // saved on this phone".
                    if (vm.customTone) "Tap a tone to hear it. Saved on this phone."
                    else "Using your owner's default tone. Tap another to change it on this phone.",
                    modifier = Modifier.padding(start = 64.dp, top = 4.dp, end = 16.dp, bottom = 8.dp),
                    color = Aq.textMuted,
                    style = AqType.rowSubtitle,
                )
            }
            // The quiet-hours switch below sets quietOnState first, which drives its subtitle and
            // the time rows, then saves the same value to store.quietOn. The start and end times
            // are only read here and are not written by this class.
            MeDivider()
            // Quiet hours + the notification-health and background checks.
            AqSwitchRow(
                label = "Quiet hours",
                checked = quietOnState.value,
                onCheckedChange = {
                    quietOnState.value = it
                    store.quietOn = it
                },
                subtitle = if (quietOnState.value)
                    "Silent from ${meClock(quietFromState.intValue)} to ${meClock(quietToState.intValue)}"
                else "Keep new messages silent at night",
                icon = AqIcons3.moon,
                horizontalPadding = 16.dp,
            )
            // The Starts and Ends rows appear only while quiet hours are on. Tapping one just sets
            // its pick flag to true, and this class never sets either flag back to false.
            if (quietOnState.value) {
                MeRow(AqIcons3.clock, "Starts", { pickFromState.value = true }, tone = AqTone.Neutral,
                    value = meClock(quietFromState.intValue))
                MeRow(AqIcons3.clock, "Ends", { pickToState.value = true }, tone = AqTone.Neutral,
                    value = meClock(quietToState.intValue))
                Text(
                    "Messages still appear in the notification list. Announcements and " +
                        "test notifications are not silenced.",
                    modifier = Modifier.padding(start = 64.dp, end = 16.dp, bottom = 10.dp),
                    color = Aq.textMuted,
                    style = AqType.rowSubtitle,
                )
            }
            MeDivider()
            MeRow(
                AqIcons3.shieldCheck,
                "Notification health",
                actions.openHealth,
                subtitle = when (problems) {
                    // The count picks the wording. 0 gives the all-good text with success tone and
                    // no dot, 1 gives the singular text, and 3 gives "3 things may stop messages
                    // from arriving" with warning tone and the dot.
                    0 -> "All good. Run a test any time."
                    1 -> "1 thing may stop messages from arriving"
                    else -> "$problems things may stop messages from arriving"
                },
                tone = if (problems == 0) AqTone.Success else AqTone.Warning,
                dot = problems > 0,
            )
            MeDivider()
            // batteryOk drives the subtitle, tone, tag text and tag tone together. subtitleLines =
            // 3 is passed for the longer battery-saver advice, and the tap goes to
            // NotifFix.batteryExemption in both states.
            MeRow(
                AqIcons3.refresh,
                "Background activity",
                { NotifFix.batteryExemption(ctx) },
                subtitle = if (batteryOk) "Unrestricted, messages arrive on time"
                else "Battery saver may delay messages. Set Battery to Unrestricted; " +
                    "on Xiaomi, Oppo, Vivo, Huawei, Samsung and Tecno also allow Autostart.",
                tone = if (batteryOk) AqTone.Success else AqTone.Warning,
                tag = if (batteryOk) "Allowed" else "Limited",
                tagTone = if (batteryOk) AqTone.Success else AqTone.Warning,
                subtitleLines = 3,
            )
        }
    }
}
