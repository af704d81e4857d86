package com.fenrenor.app.ui

internal class DashboardViewModelRefreshResultsNow21(
    private val viewModel: DashboardViewModel
) {
    /**
     * Returns only after the tournament reload has finished.
     */
    suspend fun execute() {
            viewModel.fetchTournaments(true)
    }
}
