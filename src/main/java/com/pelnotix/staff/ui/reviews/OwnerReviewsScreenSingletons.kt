/*
 * Holds the owner reviews loading body and indexed row body as shared static fields; lambda_2
 * takes the item index.
 */
package com.pelnotix.staff.ui.reviews

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

object OwnerReviewsScreenSingletons {
  @JvmField
  val lambda_1: @Composable() (LazyItemScope.() -> Unit) = OwnerReviewsLoadingLambda

  @JvmField
  val lambda_2: @Composable() (LazyItemScope.(Int) -> Unit) = OwnerReviewsRowLambda
}
