/*
 * Delegates to the view model's registrations fetch, passing true.
 */
package com.fenrenor.app.ui

internal class DashboardViewModelRefreshResultsNowRegistrations(
    private val viewModel: DashboardViewModel
) {
    suspend fun execute() {
            viewModel.fetchRegistrations(true)
    }
}
