/*
 * Reloads one tournament's leaderboard by delegating to the view model's fetch with that id.
 */
package com.fenrenor.app.ui

internal class DashboardViewModelRefreshResultsNowLeaderboard(
    private val viewModel: DashboardViewModel,
    private val tournamentId: Int
) {
    suspend fun execute() {
            viewModel.fetchLeaderboard(tournamentId)
    }
}
