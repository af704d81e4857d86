package com.fenrenor.app.ui

import kotlinx.coroutines.flow.FlowCollector

/** Pasa cada valor de [StringMapFlow] a su colector como texto. */
internal class MapCollector(
    private val collector: FlowCollector<String>,
    @Suppress("unused") private val viewModel: DashboardViewModel,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        collector.emit(value.toString())
    }
}
