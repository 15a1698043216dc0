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

/**
 * Every style gets cv11. The tabular variant adds tnum so digits share one width and changing
 * numbers don't shift.
 */
private const val AQ_FEATURES = "cv11"
private const val AQ_FEATURES_TABULAR = "cv11, tnum"

val AqFont = FontFamily(
    Font(R.font.inter_regular, FontWeight.Normal),
    Font(R.font.inter_medium, FontWeight.Medium),
    Font(R.font.inter_semibold, FontWeight.SemiBold),
    Font(R.font.inter_bold, FontWeight.Bold)
)

/**
 * Extra leading is split evenly above and below the glyphs, and kept on the first and last lines.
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
    // Tracking is in em, so it scales with size: -0.022 at 32sp is about -0.70sp.
    val LargeTitle = aqStyle(32f, 38f, FontWeight.Bold, -0.022f)
    /** One step below LargeTitle, same weight. */
    val Greeting = aqStyle(26f, 30f, FontWeight.Bold, -0.022f)
    val Title = aqStyle(24f, 30f, FontWeight.Bold, -0.018f)
    val TitleMedium = aqStyle(22f, 28f, FontWeight.Bold, -0.016f)
    val TitleSmall = aqStyle(20f, 26f, FontWeight.Bold, -0.014f)
    val Headline = aqStyle(17f, 22f, FontWeight.SemiBold, -0.011f)
    val Body = aqStyle(16f, 22f, FontWeight.Normal, -0.006f)
    val BodyStrong = aqStyle(16f, 22f, FontWeight.SemiBold, -0.006f)
    val Callout = aqStyle(14.5f, 20f, FontWeight.Normal, -0.004f)
    val CalloutStrong = aqStyle(14.5f, 20f, FontWeight.SemiBold, -0.004f)
    val Subhead = aqStyle(13.5f, 18f, FontWeight.SemiBold, 0f)
    val Caption = aqStyle(12f, 16f, FontWeight.Medium, 0.002f, tabular = true)
    val Overline = aqStyle(11.5f, 14f, FontWeight.SemiBold, 0.02f)
    val Bubble = aqStyle(16f, 22f, FontWeight.Normal, -0.006f)
    val Meta = aqStyle(11.5f, 14f, FontWeight.Medium, 0.01f, tabular = true)
    val Button = aqStyle(16f, 20f, FontWeight.SemiBold, -0.005f)
    val ButtonSmall = aqStyle(14f, 18f, FontWeight.SemiBold, 0f)
    val RowTitle = aqStyle(15.5f, 20f, FontWeight.Medium, -0.004f)
    val RowTitleStrong = aqStyle(15.5f, 20f, FontWeight.SemiBold, -0.004f)
    val RowSubtitle = aqStyle(13f, 17f, FontWeight.Normal, 0f)
    val SectionHeader = aqStyle(12.5f, 16f, FontWeight.SemiBold, 0.01f)
    val FieldLabel = aqStyle(13f, 16f, FontWeight.SemiBold, 0f)
    val Tag = aqStyle(11f, 14f, FontWeight.SemiBold, 0.01f)
    val Badge = aqStyle(12f, 16f, FontWeight.Bold, 0f, tabular = true)
    val BadgeSmall = aqStyle(11f, 14f, FontWeight.Bold, 0f, tabular = true)
    val NavLabel = aqStyle(11.5f, 14f, FontWeight.Medium, 0f)
    val NavLabelActive = aqStyle(11.5f, 14f, FontWeight.SemiBold, 0f)
    val ThreadName = aqStyle(16.5f, 20f, FontWeight.SemiBold, -0.010f)
    val ThreadStatus = aqStyle(12.5f, 16f, FontWeight.Normal, 0f)
    val Pill = aqStyle(12f, 16f, FontWeight.Medium, 0f)
    val PillStrong = aqStyle(12f, 16f, FontWeight.SemiBold, 0f)
    val Sender = aqStyle(13.5f, 18f, FontWeight.SemiBold, 0f)
    val SenderAnon = aqStyle(13.5f, 18f, FontWeight.Medium, 0f)
    val QuoteTitle = aqStyle(12.5f, 16f, FontWeight.SemiBold, 0f)
    val QuoteText = aqStyle(13.5f, 18f, FontWeight.Normal, 0f)
    val Edited = aqStyle(11f, 14f, FontWeight.Medium, 0f)
    val Stat = aqStyle(26f, 30f, FontWeight.Bold, -0.025f, tabular = true)
    val StatBig = aqStyle(40f, 44f, FontWeight.Bold, -0.030f, tabular = true)
    val Wordmark = aqStyle(28f, 32f, FontWeight.Bold, -0.03f)

    /**
     * Line-height multiplier applied to Urdu/Arabic-script text.
     */
    const val URDU_LINE_HEIGHT = 1.7f

    /** Detect any Arabic-script code point (incl. Presentation Forms). */
    fun hasArabicScript(text: String): Boolean {
        // Checks one UTF-16 char at a time. Every listed range lies in the Basic Multilingual
        // Plane, so surrogates never need pairing. Empty text returns false.
        var i = 0
        while (i < text.length) {
            val c = text[i]
            // Arabic, Arabic Supplement, Arabic Extended-A, and both Presentation Forms blocks.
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
 * Fills all fifteen Material 3 slots. Title and TitleMedium each back two slots, so editing either
 * changes both.
 */
fun aqTypography(): Typography = Typography(
    displayLarge = AqType.LargeTitle,
    displayMedium = AqType.Greeting,
    displaySmall = AqType.Title,
    headlineLarge = AqType.Title,
    headlineMedium = AqType.TitleMedium,
    headlineSmall = AqType.TitleSmall,
    titleLarge = AqType.TitleMedium,
    titleMedium = AqType.Headline,
    titleSmall = AqType.Subhead,
    bodyLarge = AqType.Body,
    bodyMedium = AqType.Callout,
    bodySmall = AqType.RowSubtitle,
    labelLarge = AqType.ButtonSmall,
    labelMedium = AqType.Caption,
    labelSmall = AqType.Overline
)
