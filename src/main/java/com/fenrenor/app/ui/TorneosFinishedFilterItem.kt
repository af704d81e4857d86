/*
 * Adds one lazy-list item with a "Finalizados" chip, which gets finishedView unchanged and whose
 * lambda writes "finished" into statusFilter.
 */
package com.fenrenor.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

private fun LazyListScope.torneosFinishedFilterItem(
    finishedView: Boolean,
    statusFilter: MutableState<String>,
) = item {
    FilterChipSelectable("Finalizados", finishedView) {
        statusFilter.value = "finished"
    }
}
