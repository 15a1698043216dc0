/*
 * Renders the state's rating summary as a single lazy list item.
 */
package com.pelnotix.staff.ui.reviews

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

/** Rating summary hero. */
@Composable
private fun LazyItemScope.HeroItem(st: State<ReviewsOwnerState>) {
    // animateItem lets the hero animate placement changes as neighbouring items change.
    ReviewsHero(summary = st.value.summary, modifier = Modifier.animateItem())
}
