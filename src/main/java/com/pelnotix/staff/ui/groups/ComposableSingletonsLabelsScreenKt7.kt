/*
 * Draws a 20 dp trash icon tinted with the theme's danger color, as the body that lambda_7 wraps.
 * It uses the same color as the Delete text of lambda_6.
 */
package com.pelnotix.staff.ui.groups

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelnotix.staff.ui.common.AqIcons3
import com.pelnotix.staff.ui.theme.Aq

internal object ComposableSingletonsLabelsScreenKt7 : Function2<Composer, Int, Unit> {
  public override fun invoke(composer: Composer, changed: Int) {
    // Skips only when the inputs are unchanged and the composer allows skipping
    if ((changed and 3) != 2 || !composer.skipping) {
       if (isTraceInProgress()) {
         traceEventStart(-701247691, changed, -1, "com.pelnotix.staff.ui.groups.ComposableSingletons${'$'}LabelsScreenKt.lambda-7.<anonymous> (LabelsScreen.kt:257)")
      }
      // A null contentDescription marks the icon as decorative, so accessibility services pass
      // over it and any label must come from nearby content.
      Icon(
          imageVector = AqIcons3.Trash,
          contentDescription = null,
          modifier = Modifier.size(20.dp),
          tint = Aq.dangerText
      )
       if (isTraceInProgress()) {
         traceEventEnd()
      }
    } else {
      // When skipped, the icon from the prior composition stays as it was.
      composer.skipToGroupEnd()
    }
  }
}
