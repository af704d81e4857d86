/*
 * Exposes an untyped flow as a string flow; each collect re-collects the source through a
 * MapCollector wrapping the downstream collector.
 */
package com.fenrenor.app.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StringMapFlow(
    private val source: Flow<Any?>,
    private val viewModel: DashboardViewModel
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(MapCollector(collector, viewModel))
    }
}
