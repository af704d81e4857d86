/*
 * Delegates to the view model's tournaments fetch, passing true.
 */
package com.fenrenor.app.ui

internal class DashboardViewModelRefreshResultsNowTournaments(
    private val viewModel: DashboardViewModel
) {
    suspend fun execute() {
            viewModel.fetchTournaments(true)
    }
}
