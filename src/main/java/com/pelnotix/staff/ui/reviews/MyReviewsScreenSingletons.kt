/*
 * Exposes the four reviews-list item bodies as fixed object fields, so every caller reuses one
 * shared lambda instance for each.
 */
package com.pelnotix.staff.ui.reviews

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

object MyReviewsScreenSingletons {
  @JvmField
  val lambda_1: @Composable() (LazyItemScope.() -> Unit) = MyReviewsLoadingLambda

  @JvmField
  val lambda_2: @Composable() (LazyItemScope.(Int) -> Unit) = MyReviewsRowLambda

  @JvmField
  val lambda_3: @Composable() (LazyItemScope.() -> Unit) = MyReviewsEmptyLambda

  @JvmField
  val lambda_4: @Composable() (LazyItemScope.() -> Unit) = MyReviewsHeaderLambda
}
