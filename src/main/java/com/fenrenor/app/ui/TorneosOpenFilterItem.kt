/*
 * Adds one lazy-list item with a "Vigentes" chip, which gets the negation of finishedView and
 * whose lambda writes "open" into statusFilter.
 */
package com.fenrenor.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

private fun LazyListScope.torneosOpenFilterItem(
    finishedView: Boolean,
    statusFilter: MutableState<String>,
) = item {
    FilterChipSelectable("Vigentes", !finishedView) { statusFilter.value = "open" }
}
