/*
 * Draws the word Delete in the theme's row-title style and danger color, as the body that lambda_6
 * wraps.
 */
package com.pelnotix.staff.ui.groups

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.pelnotix.staff.ui.theme.Aq
import com.pelnotix.staff.ui.theme.AqType

internal object ComposableSingletonsLabelsScreenKt6 : Function2<Composer, Int, Unit> {
  public override fun invoke(composer: Composer, changed: Int) {
    // Skips only when the inputs are unchanged and the composer allows skipping
    if ((changed and 3) != 2 || !composer.skipping) {
       // Tracing brackets the body only while a trace is recording, using the same key that
       // lambda_6 is registered with.
       if (isTraceInProgress()) {
         traceEventStart(1413333272, changed, -1, "com.pelnotix.staff.ui.groups.ComposableSingletons${'$'}LabelsScreenKt.lambda-6.<anonymous> (LabelsScreen.kt:256)")
      }
      Text(
          text = "Delete",
          style = AqType.rowTitle,
          color = Aq.dangerText
      )
       if (isTraceInProgress()) {
         traceEventEnd()
      }
    } else {
      // Skipping leaves the Text drawn last time in place instead of emitting it again.
      composer.skipToGroupEnd()
    }
  }
}
