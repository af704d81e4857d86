/*
 * Forwards each string emitted by a collected flow to the view model's realtime event handler.
 */
package com.fenrenor.app.ui

import kotlinx.coroutines.flow.FlowCollector

private class DashboardViewModelRealtimeEventCollector(
    private val viewModel: DashboardViewModel
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        viewModel.onRealtimeEvent(value)
    }
}
