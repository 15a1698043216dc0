/*
 * Shared rating and identity widgets for Compose screens. Two helpers turn a hex string into a
 * color and an average into one-decimal text, and the composables build on them. The star row, the
 * star-with-count line and the name row only display the values passed in. Only the star picker
 * takes input: it hands the tapped star number back through its callback, so the caller owns the
 * selected value.
 */
package com.pelnotix.staff.ui.common

import android.graphics.Color as AqColor
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqHaptics
import com.pelnotix.staff.ui.theme.AqType

import java.util.Locale

import kotlin.math.roundToInt

/** Parse a hex color; falls back to [fallback] on null/blank/invalid input. */
fun hexColor(hex: String?, fallback: Color = Aq.teal): Color =
    if (hex.isNullOrBlank()) fallback else try {
        // Whitespace is trimmed before parsing, so " #00FF00 " reads the same as "#00FF00"; a
        // string parseColor cannot read throws into the catch below.
        Color(AqColor.parseColor(hex.trim()))
    } catch (_: IllegalArgumentException) {
        // Unreadable input gets the same fallback as null or blank input.
        fallback
    }

/** `3.5` -> `"3.5"`, `3.0` -> `"3.0"`, `null` -> `"-"`. */
fun ratingText(avg: Double?): String =
    if (avg == null) "-" else String.format(Locale.US, "%.1f", avg)

/**
 * The check is drawn after the seal in one centered Box, so it paints on top. Both icons have no
 * description, and the Box alone announces the badge.
 */
@Composable
fun VerifiedBadge(
    size: Dp = 16.dp,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier
            .size(size)
            .semantics { contentDescription = "Verified staff" },
        contentAlignment = Alignment.Center,
    ) {
        Icon(AqIcons3.verifiedSeal, contentDescription = null, Modifier.size(size), tint = Aq.verified)
        Icon(AqIcons3.verifiedCheck, contentDescription = null, Modifier.size(size), tint = Aq.white)
    }
}

/** Read-only 5-star row. */
@Composable
fun RatingStars(
    rating: Double?,
    size: Dp = 14.dp,
    modifier: Modifier = Modifier,
) {
    // Rounds to the nearest whole star and clamps to 0..5: 3.5 gives 4 filled, 3.4 gives 3, 6.0
    // gives 5, and null gives none.
    val filled = rating?.roundToInt()?.coerceIn(0, 5) ?: 0
    val emptyTint = Aq.textMuted.copy(alpha = 0.55f)
    Row(
        modifier.semantics(mergeDescendants = true) {
            // Merging descendants makes the row one accessibility node, so a screen reader hears
            // e.g. "Rated 4.2 of 5" instead of five unlabeled icons.
            contentDescription = if (rating == null) "No rating" else "Rated ${ratingText(rating)} of 5"
        },
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Star i is filled when i is at most the rounded count, so filled stars always sit left of
        // empty ones.
        for (i in 1..5) {
            Icon(
                if (i <= filled) AqIcons3.starFilled else AqIcons3.star,
                contentDescription = null,
                Modifier.size(size),
                tint = if (i <= filled) Aq.star else emptyTint,
            )
        }
    }
}

/** Read-only 5-star row sized by [starSize]: the stars of [RatingStars]. */
@Composable
fun StarRow(
    rating: Double?,
    modifier: Modifier = Modifier,
    starSize: Dp = 14.dp,
) = RatingStars(rating, starSize, modifier)

/**
 * Shows one filled star, the average to one decimal and the count in parentheses, or only
 * emptyText.
 */
@Composable
fun RatingLine(
    rating: Double?,
    count: Int,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 12.sp,
    emptyText: String = "No ratings yet",
) {
    // A rating with no counted reviews is treated as empty, so rating 4.0 with count 0 shows
    // emptyText rather than "4.0 (0)".
    if (rating == null || count <= 0) {
        Text(
            emptyText,
            modifier,
            color = Aq.muted,
            fontSize = fontSize,
            style = AqType.caption,
        )
        return
    }
    Row(
        modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(AqIcons3.starFilled, contentDescription = null, Modifier.size(15.dp), tint = Aq.star)
        Spacer(Modifier.width(3.dp))
        Text(
            ratingText(rating),
            color = Aq.text,
            fontSize = fontSize,
            fontWeight = FontWeight.SemiBold,
            style = AqType.caption,
        )
        Spacer(Modifier.width(4.dp))
        Text("($count)", color = Aq.muted, fontSize = fontSize, style = AqType.caption)
    }
}

/**
 * Controlled picker: it never changes value itself, so the caller must feed the number from
 * onChange back in for the selection to show.
 */
@Composable
fun StarPicker(
    value: Int,
    onChange: (Int) -> Unit,
    size: Dp = 36.dp,
    modifier: Modifier = Modifier,
) {
    val view = LocalView.current
    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each star is a radio option selected only when i equals value; lower stars are filled
        // but not selected, and value 0 leaves all five empty.
        for (i in 1..5) {
            Icon(
                if (i <= value) AqIcons3.starFilled else AqIcons3.star,
                contentDescription = "$i stars",
                Modifier
                    .size(size)
                    .selectable(
                        selected = i == value,
                        role = Role.RadioButton,
                        onClick = {
                            AqHaptics.tap(view)
                            onChange(i)
                        },
                    ),
                tint = if (i <= value) Aq.star else Aq.textMuted.copy(alpha = 0.55f),
            )
        }
    }
}

/**
 * The size parameter sets only the badge, while fontSize and weight style the single-line name.
 */
@Composable
fun NameWithBadge(
    name: String,
    verified: Boolean,
    modifier: Modifier = Modifier,
    color: Color = Aq.text,
    fontSize: TextUnit = 16.sp,
    weight: FontWeight = FontWeight.Bold,
    size: Dp = 16.dp,
) {
    // ExtraBold is rendered with the Bold face.
    val name800Weight = if (weight == FontWeight.ExtraBold) FontWeight.Bold else weight
    Row(
        modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // `weight(1f, false)` lets the name take only its own width and shrink
        // (with an ellipsis) when space is tight, so the verified badge is
        // never pushed off-screen by a long name. On short names nothing
        // shrinks.
        Text(
            name,
            Modifier.weight(1f, fill = false),
            color = color,
            fontSize = fontSize,
            fontWeight = name800Weight,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = AqType.headline,
        )
        // The spacer comes only with the badge, so an unverified name has no trailing gap.
        if (verified) {
            Spacer(Modifier.width(5.dp))
            VerifiedBadge(size = size)
        }
    }
}
