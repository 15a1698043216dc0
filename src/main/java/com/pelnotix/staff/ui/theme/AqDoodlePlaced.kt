/*
 * Pairs a position, rotation and scale with the list of shapes drawn there.
 */
package com.pelnotix.staff.ui.theme

class AqDoodlePlaced(
  val x: Float,
  val y: Float,
  val rotation: Float,
  val scale: Float,
  val parts: List<AqDoodleShape>
)
