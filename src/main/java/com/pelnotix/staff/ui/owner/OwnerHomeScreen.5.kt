package com.pelnotix.staff.ui.owner

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.pelnotix.staff.data.DayCount
import com.pelnotix.staff.data.OwnerStats
import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqTone

// ---------- Reusable building blocks ----------

/**
 * Sparkline of daily counts with a soft fill under the line and a dot on the latest point. Values are
 * scaled to the largest count (at least 1). With fewer than two points only an empty box is shown.
 */
@Composable
private fun OwnerSparkline(list: List<DayCount>, modifier: Modifier = Modifier) {
    // A single point would make lastIndex zero and the x step below divide by zero, so no line is
    // drawn. The empty box still takes the modifier's space.
    if (list.size < 2) { Box(modifier); return }

    val accent = Aq.accent
    val track = Aq.surface2
    // Starting at 1 keeps the y scale from dividing by zero. An all-zero week draws a flat line on
    // the baseline.
    var max = 1
    var total = 0
    for (point in list) {
        if (point.count > max) {
            max = point.count
        }
        total += point.count
    }
    val desc = if (total == 1) "1 new chat in the last 7 days" else "$total new chats in the last 7 days"

    Canvas(modifier.semantics { contentDescription = desc }) {
        val padX = 5.dp.toPx()
        val w = size.width - padX * 2f
        val h = size.height - padX * 2f
        // If the canvas is smaller than the padding, nothing is drawn.
        if (w <= 0f || h <= 0f) {
            return@Canvas
        }
        val lastIndex = list.size - 1

        val xs = FloatArray(list.size)
        val ys = FloatArray(list.size)
        for (i in list.indices) {
            // Points are spread evenly from edge to edge. Seven points across w = 300 sit 50 px
            // apart.
            xs[i] = padX + w * i.toFloat() / lastIndex
            // Canvas y grows downward, so larger counts sit higher. With h = 100 and max = 4, a
            // count of 2 lands at padX + 50 and a count of 4 at padX.
            ys[i] = padX + h - list[i].count.toFloat() / max * h
        }

        val line = Path().apply {
            moveTo(xs[0], ys[0])
            for (i in 1..lastIndex) {
                lineTo(xs[i], ys[i])
            }
        }
        // Soft fill under the line, fading out toward the baseline.
        val fill = Path().apply {
            // The fill is anchored to the canvas bottom rather than padX + h, so it also covers
            // the bottom padding.
            moveTo(xs[0], size.height)
            for (i in 0..lastIndex) {
                lineTo(xs[i], ys[i])
            }
            lineTo(xs[lastIndex], size.height)
            close()
        }

        // The fill is drawn first so the stroke stays on top of it.
        drawPath(
            path = fill,
            brush = Brush.verticalGradient(
                colors = listOf(
                    accent.copy(alpha = 0.32f),
                    accent.copy(alpha = 0f),
                ),
            ),
        )
        drawPath(
            path = line,
            color = accent,
            style = Stroke(width = 2.2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
        )

        // Only the latest point gets a dot.
        val last = Offset(xs[lastIndex], ys[lastIndex])
        // The larger track-coloured circle goes first and the accent dot over it, which leaves a
        // ring around the dot.
        drawCircle(track, radius = 5.5.dp.toPx(), center = last)
        drawCircle(accent, radius = 3.5.dp.toPx(), center = last)
    }
}

/** A single owner attention line. `onOpen` runs when the line is opened. */
private class OwnerAttention(
    val key: String,
    val icon: ImageVector,
    val tone: AqTone,
    val title: String,
    val subtitle: String,
    val action: String,
    val onOpen: () -> Unit,
)

/**
 * The list of things that need the owner's eye: open user reports, groups with open reports, chats
 * waiting on staff, and staff who have not installed the app.
 */
private fun ownerAttentionLines(
    stats: OwnerStats,
    groupsReported: Int,
    onOpenReports: () -> Unit,
    onOpenChat: (Long) -> Unit,
    onInvite: () -> Unit,
    onOpenGroups: () -> Unit,
    chatPrivate: Boolean = false,
): List<OwnerAttention> {
    /**
     * Line order is reports, reported groups, waiting chats in the order the stats list them, then
     * app installs.
     */
    val out = ArrayList<OwnerAttention>()

    val reports = stats.reportsOpen
    if (reports > 0) {
        val body = if (chatPrivate) {
            "Someone reported a chat or a group. Tap to review the report."
        } else {
            "Someone reported a chat or a group. Tap to review."
        }
        out.add(
            OwnerAttention(
                key = "reports",
                icon = AqIcons3.Flag,
                tone = AqTone.Danger,
                title = if (reports == 1) "1 open report" else "$reports open reports",
                subtitle = body,
                action = "Review",
                onOpen = onOpenReports,
            ),
        )
    }

    if (groupsReported > 0) {
        // With private chats the line does not offer reading the group.
        val body = if (chatPrivate) {
            "Open the group to remove people or delete it."
        } else {
            "Open the group to read it, remove people or delete it."
        }
        out.add(
            OwnerAttention(
                key = "groups",
                icon = AqIcons3.Users,
                tone = AqTone.Danger,
                title = if (groupsReported == 1) "1 group has open reports" else "$groupsReported groups have open reports",
                subtitle = body,
                action = "Groups",
                onOpen = onOpenGroups,
            ),
        )
    }

    for (item in stats.attention) {
        val staff = item.staffName
        // A blank staff name counts as not assigned.
        val subtitle = if (!staff.isNullOrBlank()) "With $staff · no reply yet" else "Not assigned · no reply yet"
        out.add(
            OwnerAttention(
                key = "c${item.conversationId}",
                icon = AqIcons3.Clock,
                tone = AqTone.Warning,
                title = "${item.customerName} waiting ${ownerWaitText(item.waitingMinutes)}",
                subtitle = subtitle,
                action = ownerShortWait(item.waitingMinutes),
                onOpen = { onOpenChat(item.conversationId) },
            ),
        )
    }

    val app = stats.app
    val missing = app.totalStaff - app.installedStaff
    /**
     * A negative difference, with more installed than total, adds no line.
     */
    if (app.totalStaff > 0 && missing > 0) {
        out.add(
            OwnerAttention(
                key = "app",
                icon = AqIcons3.UserMinus,
                tone = AqTone.Info,
                title = if (missing == 1) "1 staff member without the app" else "$missing staff without the app",
                subtitle = "Send them the install link and a login reminder.",
                action = "Invite",
                onOpen = onInvite,
            ),
        )
    }

    return out
}

/**
 * Minutes are dropped past a day. 90 gives "1 h 30 min", 1440 gives "1 day", and 1530 gives "1 d 1
 * h".
 */
private fun ownerWaitText(minutes: Int): String {
    if (minutes < 60) {
        return "$minutes min"
    }
    val hours = minutes / 60
    val rest = minutes % 60
    if (minutes < 24 * 60) {
        return if (rest == 0) "$hours h" else "$hours h $rest min"
    }
    val days = hours / 24
    val restHours = hours % 24
    if (restHours == 0) {
        return if (days == 1) "1 day" else "$days days"
    }
    return "$days d $restHours h"
}

/** Compact form for chips: `12m`, `3h`, `2d`. */
private fun ownerShortWait(minutes: Int): String = when {
    minutes < 60 -> "${minutes}m"
    minutes < 24 * 60 -> "${minutes / 60}h"
    else -> "${minutes / (24 * 60)}d"
}
