/*
 * Keeps seven composable lambda instances as singletons, so each body is built once and shared
 * across compositions. Each field wraps a Function object from its own file via
 * composableLambdaInstance with tracking off.
 */
package com.pelnotix.staff.ui.groups

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Needed because each composableLambdaInstance result is cast to the specific function type that
 * its field declares.
 */
@Suppress("UNCHECKED_CAST")
internal object ComposableSingletonsLabelsScreenKt {
  /**
   * Takes a LazyItemScope receiver and an Int ahead of the Composer and the change bits.
   */
  internal var lambda_1: Function4<LazyItemScope, Int, Composer, Int, Unit> =
      composableLambdaInstance(1914766603, false, ComposableSingletonsLabelsScreenKt1) as Function4<LazyItemScope, Int, Composer, Int, Unit>

  internal var lambda_2: Function3<ColumnScope, Composer, Int, Unit> =
      composableLambdaInstance(-354345012, false, ComposableSingletonsLabelsScreenKt2) as Function3<ColumnScope, Composer, Int, Unit>

  internal var lambda_3: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(-907105973, false, ComposableSingletonsLabelsScreenKt3) as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * The fields are var, so reassigning one changes the body that every user of that field gets.
   */
  internal var lambda_4: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1560968175, false, ComposableSingletonsLabelsScreenKt4) as Function2<Composer, Int, Unit>

  internal var lambda_5: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-2038993588, false, ComposableSingletonsLabelsScreenKt5) as Function2<Composer, Int, Unit>

  internal var lambda_6: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1413333272, false, ComposableSingletonsLabelsScreenKt6) as Function2<Composer, Int, Unit>

  internal var lambda_7: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-701247691, false, ComposableSingletonsLabelsScreenKt7) as Function2<Composer, Int, Unit>
}
