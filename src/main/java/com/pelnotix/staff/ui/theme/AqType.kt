/*
 * Defines the app's text styles. The private builder aqStyle turns size, line height, weight and
 * tracking into TextStyles in the four-font AqFont family, and AqType exposes the named scale
 * built from it. For Arabic-script text, forText scans the string and multiplies line height by
 * 1.7, so body's 22sp becomes 37.4sp. aqTypography maps the scale onto all fifteen Material 3
 * typography slots, so Material components draw with the same styles.
 */
package com.pelnotix.staff.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import com.pelnotix.staff.R

private const val AQ_FEATURES = "cv11"
/**
 * tnum is the OpenType tabular-figures feature. It gives every digit the same advance width, so
 * counters and stats don't shift sideways as their values change.
 */
private const val AQ_FEATURES_TABULAR = "cv11, tnum"

val AqFont = FontFamily(
    Font(R.font.inter_regular, FontWeight.Normal),
    Font(R.font.inter_medium, FontWeight.Medium),
    Font(R.font.inter_semibold, FontWeight.SemiBold),
    Font(R.font.inter_bold, FontWeight.Bold)
)

/**
 * Center splits the extra line-height space evenly above and below the glyphs. Trim.None keeps
 * that space on the first and last lines as well, so stacked text keeps even spacing.
 */
private val aqLineHeightStyle = LineHeightStyle(
    alignment = LineHeightStyle.Alignment.Center,
    trim = LineHeightStyle.Trim.None
)

/** Builds a style in [AqFont]; [tabular] adds tabular figures. */
private fun aqStyle(size: Float, line: Float, weight: FontWeight, tracking: Float, tabular: Boolean = false): TextStyle =
    TextStyle(
        fontSize = size.sp,
        fontWeight = weight,
        fontFamily = AqFont,
        fontFeatureSettings = if (tabular) AQ_FEATURES_TABULAR else AQ_FEATURES,
        letterSpacing = tracking.em,
        lineHeight = line.sp,
        lineHeightStyle = aqLineHeightStyle
    )

/**
 * Type scale (optical tracking + size-stepped weights).
 */
object AqType {
    // Tracking is in em, so it scales with font size: -0.022em at 32sp is about -0.7sp between
    // letters.
    val largeTitle = aqStyle(32f, 38f, FontWeight.Bold, -0.022f)
    /** One step below LargeTitle, same weight. */
    val greeting = aqStyle(26f, 30f, FontWeight.Bold, -0.022f)
    val title = aqStyle(24f, 30f, FontWeight.Bold, -0.018f)
    val titleMedium = aqStyle(22f, 28f, FontWeight.Bold, -0.016f)
    val titleSmall = aqStyle(20f, 26f, FontWeight.Bold, -0.014f)
    val headline = aqStyle(17f, 22f, FontWeight.SemiBold, -0.011f)
    val body = aqStyle(16f, 22f, FontWeight.Normal, -0.006f)
    val bodyStrong = aqStyle(16f, 22f, FontWeight.SemiBold, -0.006f)
    val callout = aqStyle(14.5f, 20f, FontWeight.Normal, -0.004f)
    val calloutStrong = aqStyle(14.5f, 20f, FontWeight.SemiBold, -0.004f)
    val subhead = aqStyle(13.5f, 18f, FontWeight.SemiBold, 0f)
    // Large titles use negative tracking, while small styles such as this one use zero or positive
    // tracking. Numeric styles like caption, meta, badge and stat turn on tabular figures.
    val caption = aqStyle(12f, 16f, FontWeight.Medium, 0.002f, tabular = true)
    val overline = aqStyle(11.5f, 14f, FontWeight.SemiBold, 0.02f)
    val bubble = aqStyle(16f, 22f, FontWeight.Normal, -0.006f)
    val meta = aqStyle(11.5f, 14f, FontWeight.Medium, 0.01f, tabular = true)
    val button = aqStyle(16f, 20f, FontWeight.SemiBold, -0.005f)
    val buttonSmall = aqStyle(14f, 18f, FontWeight.SemiBold, 0f)
    val rowTitle = aqStyle(15.5f, 20f, FontWeight.Medium, -0.004f)
    val rowTitleStrong = aqStyle(15.5f, 20f, FontWeight.SemiBold, -0.004f)
    val rowSubtitle = aqStyle(13f, 17f, FontWeight.Normal, 0f)
    val sectionHeader = aqStyle(12.5f, 16f, FontWeight.SemiBold, 0.01f)
    val fieldLabel = aqStyle(13f, 16f, FontWeight.SemiBold, 0f)
    val tag = aqStyle(11f, 14f, FontWeight.SemiBold, 0.01f)
    val badge = aqStyle(12f, 16f, FontWeight.Bold, 0f, tabular = true)
    val badgeSmall = aqStyle(11f, 14f, FontWeight.Bold, 0f, tabular = true)
    val navLabel = aqStyle(11.5f, 14f, FontWeight.Medium, 0f)
    val navLabelActive = aqStyle(11.5f, 14f, FontWeight.SemiBold, 0f)
    val threadName = aqStyle(16.5f, 20f, FontWeight.SemiBold, -0.010f)
    val threadStatus = aqStyle(12.5f, 16f, FontWeight.Normal, 0f)
    val pill = aqStyle(12f, 16f, FontWeight.Medium, 0f)
    val pillStrong = aqStyle(12f, 16f, FontWeight.SemiBold, 0f)
    val sender = aqStyle(13.5f, 18f, FontWeight.SemiBold, 0f)
    val senderAnon = aqStyle(13.5f, 18f, FontWeight.Medium, 0f)
    val quoteTitle = aqStyle(12.5f, 16f, FontWeight.SemiBold, 0f)
    val quoteText = aqStyle(13.5f, 18f, FontWeight.Normal, 0f)
    val edited = aqStyle(11f, 14f, FontWeight.Medium, 0f)
    val stat = aqStyle(26f, 30f, FontWeight.Bold, -0.025f, tabular = true)
    val statBig = aqStyle(40f, 44f, FontWeight.Bold, -0.030f, tabular = true)
    val wordmark = aqStyle(28f, 32f, FontWeight.Bold, -0.03f)

    /**
     * Line-height multiplier applied to Urdu/Arabic-script text.
     */
    const val URDU_LINE_HEIGHT = 1.7f

    /** Detect any Arabic-script code point (incl. Presentation Forms). */
    fun hasArabicScript(text: String): Boolean {
        var i = 0
        while (i < text.length) {
            val c = text[i]
            // The loop checks each UTF-16 char and returns at the first match. All five ranges lie
            // in the Basic Multilingual Plane, so surrogate pairs never need to be joined. An
            // empty string returns false.
            if ((c in '\u0600'..'\u06FF') || (c in '\u0750'..'\u077F') || (c in '\u08A0'..'\u08FF') || (c in '\uFB50'..'\uFDFF') || (c in '\uFE70'..'\uFEFF')) return true
            i++
        }
        return false
    }

    /** Return [style] with a taller line height if [text] carries Urdu/Arabic. */
    fun forText(text: String, style: TextStyle): TextStyle =
        if (hasArabicScript(text)) style.copy(lineHeight = style.lineHeight * URDU_LINE_HEIGHT) else style
}

/**
 * Builds a new Typography on each call. title fills both displaySmall and headlineLarge, and
 * titleMedium fills both headlineMedium and titleLarge.
 */
fun aqTypography(): Typography = Typography(
    displayLarge = AqType.largeTitle,
    displayMedium = AqType.greeting,
    displaySmall = AqType.title,
    headlineLarge = AqType.title,
    headlineMedium = AqType.titleMedium,
    headlineSmall = AqType.titleSmall,
    titleLarge = AqType.titleMedium,
    titleMedium = AqType.headline,
    titleSmall = AqType.subhead,
    bodyLarge = AqType.body,
    bodyMedium = AqType.callout,
    bodySmall = AqType.rowSubtitle,
    labelLarge = AqType.buttonSmall,
    labelMedium = AqType.caption,
    labelSmall = AqType.overline
)
