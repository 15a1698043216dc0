/*
 * Groups one palette: id and name, light and dark neutrals, accent options, and separate light and
 * dark lists of sender colors and avatar color pairs.
 */
package com.pelnotix.staff.ui.theme

import androidx.compose.ui.graphics.Color

class AqPalette(
  val id: String,
  val name: String,
  val defaultAccent: String,
  val heroHeaders: Boolean,
  val light: ThemeNeutrals,
  val dark: ThemeNeutrals,
  val accents: List<ThemeAccentOption>,
  val senderLight: List<Color>,
  val senderDark: List<Color>,
  val avatarLight: List<Pair<Color, Color>>,
  val avatarDark: List<Pair<Color, Color>>
)
